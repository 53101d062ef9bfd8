package norrolio.gameconsole.views;

import android.graphics.Typeface;

import norrolio.common.mvc.IView;

/**
 * Asks the user to go to the market page of a game (or to rate this one).
 */
public interface IRedirectToMarketView extends IView {
	public interface Listener {
		/**
		 * onOk goes on to the market page; onCancel stays here.
		 */
		public void onOk();

		public void onCancel();
	}

	public void addListener(Listener listener);

	public void removeListener(Listener listener);

	public void setSpecialTypeface(Typeface typeface);
}
