/*
 * In-game overlay shown for completed missions. It supplies its layout, writes a mission count
 * into the description when one is known, and reports a "Missions_Button" analytics event from its
 * action button.
 */
package norrolio.gameconsole.views.impl;

import android.view.View;
import android.widget.TextView;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.AndroidUtils;

public class MissionCompletedOverlay extends BaseIngameOverlay {

	private TextView mDescriptionText;

	@Override
	protected int getOverlayResourceId() {
		return R.layout.overlay_mission_completed;
	}

	@Override
	protected void specificCreateView(View inflatedOverlay) {
		mDescriptionText = ((TextView)inflatedOverlay.findViewById(R.id.lup_desc));
		// mMissionsCounter comes from the base overlay. At zero or below, the layout's own
		// description text stays; at 3, the description pattern is filled with 3.
		if (mMissionsCounter > 0) {
			mDescriptionText.setText(AndroidUtils.usFormat(inflatedOverlay.getContext().getResources().
					getString(R.string.missions_completed_overlay_desc), mMissionsCounter));
		}		
	}

	@Override
	protected void onActionButton() {
		reportAnalyticsEvent("Missions_Button");
	}

}
