package norrolio.gameconsole.views;

import android.widget.SlidingDrawer;

import norrolio.common.mvc.IView;
import norrolio.gameconsole.activities.ActivityControlProvider;

/**
 * The drawer that holds the mission wall. The mission wall and the personal bar open and close it,
 * and its listeners hear when it opened or closed.
 */
public interface IMissionWallDrawerView extends IView, ActivityControlProvider.Listener,
		IMissionWallView.Listener, IPersonalBarView.Listener,
		SlidingDrawer.OnDrawerOpenListener, SlidingDrawer.OnDrawerCloseListener {
	/**
	 * The method names start with a capital; implementers must match them as written.
	 */
	public interface Listener {
		public void OnDrawerOpened();

		public void OnDrawerClosed();
	}

	public void addListener(Listener listener);

	public void removeListener(Listener listener);

	public void openDrawer();

	/**
	 * Opens the drawer after a delay rather than at once.
	 */
	public void openDrawerDelayed();
}
