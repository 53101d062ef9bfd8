/*
 * Shared base for in-game overlays. It inflates a subclass layout, shows mission and level-up
 * badges from the launch bundle, and wires the close, action, level and mission buttons. Each
 * button closes the overlay through closeView and clears mView in the completion runnable, so the
 * next createView inflates afresh; every button except close opens the catalog first. Subclasses
 * supply the layout id, per-show setup and the action handler, and each display and button use is
 * logged to analytics.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.MoDi;

import norrolio.common.DalrodexSdk;
import norrolio.common.services.analytics.IAnalytics;
import norrolio.gameconsole.services.IAwardsManager;

public abstract class BaseIngameOverlay extends AbstractOverlay{
	private View mView;
	private ImageButton mExit;
	private Button mActionButton;
	protected int mMissionsCounter;
	protected boolean mIsLevelUp;
	protected int mRoom;
	private ImageButton mLevelIcon;
	private ImageButton mMissionsIcon;
	private TextView mlevelBadgeText;
	private TextView mMissionBadgeText;
	private Context mContext;
	private ImageView mlevelBadgeIcon;
	private ImageView mMissionBadgeIcon;
	
	@Override
	public final View createView(Context context, Bundle bundle) {
		// Inflation and badge setup happen only when no view is held; a repeat call returns the
		// same view but still logs Display and runs specificCreateView. Missing bundle keys read
		// as 0 or false.
		if (mView == null){
			mContext= context;
			notifyOnCreate(bundle);
			mView = LayoutInflater.from(context).inflate(getOverlayResourceId(), null);
			initViews();
			mMissionsCounter = bundle.getInt("MissionUnlockedFilePref");
			mIsLevelUp = bundle.getBoolean("LevelUpFilePref");
			mRoom = bundle.getInt("Room");
			mMissionBadgeIcon = (ImageView)mView.findViewById(R.id.overlay_notification_counter);
			mlevelBadgeIcon =(ImageView)mView.findViewById(R.id.overlay_level_counter);
			mMissionBadgeText =  (TextView)mView.findViewById(R.id.overlay_notification_counterText);
			mlevelBadgeText =(TextView)mView.findViewById(R.id.overlay_level_counterText);
			// The mission badge shows its count only when it is positive; the level badge shows
			// without text whenever a level-up is flagged.
			if (mMissionsCounter > 0){
				mMissionBadgeIcon.setVisibility(View.VISIBLE);
				mMissionBadgeText.setVisibility(View.VISIBLE);
				mMissionBadgeText.setText(mMissionsCounter+"");
			}else{
				mMissionBadgeIcon.setVisibility(View.INVISIBLE);
				mMissionBadgeText.setVisibility(View.INVISIBLE);
			}
			if (mIsLevelUp){
				mlevelBadgeIcon.setVisibility(View.VISIBLE);
				mlevelBadgeText.setVisibility(View.VISIBLE);	
			}else{
				mlevelBadgeIcon.setVisibility(View.INVISIBLE);
				mlevelBadgeText.setVisibility(View.INVISIBLE);	
			}
		} 
		reportAnalyticsEvent("Display");
		specificCreateView(mView);
		return mView;
	}
	
	protected abstract void specificCreateView(View view);
	protected abstract int getOverlayResourceId();
	
	/**
	 * Each handler defers its analytics and the mView reset to closeView's completion runnable, so
	 * both happen only after the close.
	 */
	private void initViews(){
		mExit = (ImageButton)mView.findViewById(R.id.close_btn);
		mExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeView(mView, null, new Runnable() {
					@Override
					public void run() {
						reportAnalyticsEvent("Close");
						mView = null;
					}
				});
			}
		});
		mActionButton = (Button)mView.findViewById(R.id.lup_ok);
		mActionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The catalog opens before the close starts; the subclass action runs only once
				// the close completes.
				showCatalog();
				closeView(mView, null, new Runnable() {
					@Override
					public void run() {
						onActionButton();
						mView = null;
					}
				});
			}
		});
		// Taking focus lets the key listener receive BACK, which goes through the close button so
		// it shares the close logging and reset.
		mView.setFocusableInTouchMode(true);
		mView.requestFocus();
		mView.setOnKeyListener(new View.OnKeyListener(){
			  @Override
			  public boolean onKey(View v, int keyCode, KeyEvent event) {
				   boolean ret = false;
				   switch (keyCode){
					   case KeyEvent.KEYCODE_BACK:
						   mExit.performClick();
						   ret = true;
						   break;
				   }
				   return ret;
			  }
		});
		mLevelIcon=(ImageButton)mView.findViewById(R.id.level_notification_icon);
		mLevelIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCatalog();
				closeView(mView, null, new Runnable() {
					@Override
					public void run() {
						reportAnalyticsEvent("Level_icon");
						mView = null;
					}
				});
			}
		});
		mMissionsIcon=(ImageButton)mView.findViewById(R.id.mission_notification_icon);
		mMissionsIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCatalog();
				closeView(mView, null, new Runnable() {
					@Override
					public void run() {
						reportAnalyticsEvent("Missions_icon");
						mView = null;
					}
				});
			}
		});
	}
	
	private void showCatalog() {
        Bundle b = new Bundle();
        b.putString("norrolio.gameconsole.services.SocialServiceFactory.LAUNCH_EVENT_KEY", "launchEvent_overlay");
        DalrodexSdk.showCatalog(mContext, b);
	}

	protected abstract void onActionButton();
	
	protected void reportAnalyticsEvent(String event){		
		// The label is Missions only for MissionCompletedOverlay; every other subclass logs as
		// Level_up. mContext is set in createView, so this needs createView to have run first.
		String overlay = (this instanceof MissionCompletedOverlay) ? "Missions" : "Level_up";
		IAwardsManager awardsManager = MoDi.getInjector(mContext).getInstance(IAwardsManager.class);
		MoDi.getInjector(mContext).getInstance(IAnalytics.class)
		.logAnalytics(AndroidUtils.usFormat("overlay:%s/event:%s/mission_notification:%d/level_notification:%b/xp:%d/room:%d",overlay, event, mMissionsCounter, mIsLevelUp,awardsManager.getExperiencePoints(),mRoom));
	}
}
