package norrolio.gameconsole.views;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * A view shown over the game; its listeners hear when it shows and when it closes.
 */
public interface Overlay {
	public interface Listener {
		/**
		 * Listeners get the bundle the overlay was created with.
		 */
		public void onShow(Bundle shownOverlayCreationData, Overlay shownOverlay);

		public void onClose(Bundle closedOverlayCreationData, Overlay closedOverlay);
	}

	public View createView(Context context, Bundle bundle);

	public void addListener(Listener listener);

	public void removeListener(Listener listener);
}
