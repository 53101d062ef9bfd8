/*
 * In-game overlay for a level-up. It supplies its layout, needs no extra view setup, and reports a
 * "Level_Button" analytics event when its action button is pressed.
 */
package norrolio.gameconsole.views.impl;

import android.view.View;

import com.dalrodex.publishingkit.R;

public class LevelUpOverlay extends BaseIngameOverlay {


	@Override
	protected int getOverlayResourceId() {
		return R.layout.overlay_level_up;
	}

	@Override
	protected void specificCreateView(View inflatedOverlay) {
		
	}

	@Override
	protected void onActionButton() {	
		reportAnalyticsEvent("Level_Button");
	}

}
