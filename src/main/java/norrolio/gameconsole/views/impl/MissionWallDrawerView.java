/*
 * Drives the mission wall's sliding drawer. After setRootLayout supplies the layout, initView
 * finds the drawer, its handle, an optional dummy handle and a separator, and registers this view
 * for the drawer's open and close events. Those events swap the handle image and the dummy's
 * visibility and notify each registered listener. The back key, touch, sort-bar swipe and
 * stats-bar click either close or toggle the drawer, and openDrawerDelayed opens it after a short
 * timer. The context-menu, mission-selection and sort-order callbacks do nothing here.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SlidingDrawer;

import com.dalrodex.iap.AndroidRemoteLoggerAspect;
import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.Inject;

import java.util.ArrayList;
import java.util.List;

import norrolio.common.mvc.BaseView;
import norrolio.gameconsole.controllers.AbstractMissionWallController;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.views.IMissionWallDrawerView;

public class MissionWallDrawerView extends BaseView implements IMissionWallDrawerView{

	private SlidingDrawer mDrawer;
	private ImageView mDrawerHandle;
	private View mRootLayout;

	/**
	 * Listeners for drawer open and close; the drawer callbacks walk it while holding its own
	 * monitor.
	 */
	private List<Listener> mListeners = new ArrayList<Listener>();

	private ImageView mDrawerHandleDummy;
	private View mPersonalBarSeparator;
	/**
	 * Milliseconds openDrawerDelayed waits before opening the drawer, here 400.
	 */
	private static final long DRAWER_OPEN_DELAY = 400;
	
	@Inject
	public MissionWallDrawerView(Context context) {
		super(context);
	}

	private void initView(){
		mDrawer=(SlidingDrawer)mRootLayout.findViewById(R.id.mission_wall_drawer);
		mDrawerHandle=(ImageView)mRootLayout.findViewById(R.id.mission_wall_drawer_handle);
		mDrawerHandleDummy=(ImageView)mRootLayout.findViewById(R.id.mission_wall_drawer_handle_dummy);
		mPersonalBarSeparator = mRootLayout.findViewById(R.id.pb_separator_open);
		// This view receives the drawer's open and close callbacks, which arrive in onDrawerOpened
		// and onDrawerClosed below.
		mDrawer.setOnDrawerCloseListener(this);
		mDrawer.setOnDrawerOpenListener(this);
		mPersonalBarSeparator.setVisibility(View.GONE);
		
		// The dummy handle is optional; when present, a tap on it closes the drawer with
		// animation.
		if (mDrawerHandleDummy != null) {
			mDrawerHandleDummy.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mDrawer.animateClose();					
				}
			});
		}
	}
	@Override
	public void addListener(Listener listener) 
	{
		synchronized (this) {
			mListeners.add(listener);
		}
	}

	@Override
	public void close() 
	{
		// Closes at once, without animation, and only if the drawer is open.
		if (mDrawer.isOpened()){
			mDrawer.close();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		
		// Hands the activity result to the aspect singleton's advice and does nothing else.
		AndroidRemoteLoggerAspect.aspectOf().adviceOnActivityResult(requestCode,responseCode,intent);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		// Returning false reports that the item was not handled here.
		return false;
	}

	@Override
	public boolean onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo, MenuInflater inflater) 
	{
		return false;
	}

	@Override
	public void onDrawerClosed() 
	{
		// When closed, the real handle is shown and the dummy hidden; onDrawerOpened does the
		// reverse.
		if (mDrawerHandleDummy!=null){
			mDrawerHandleDummy.setVisibility(View.INVISIBLE);
			mDrawer.getHandle().setVisibility(View.VISIBLE);
		}
		
		mDrawerHandle.setImageResource(R.drawable.handle_up_closed);
		mPersonalBarSeparator.setVisibility(View.GONE);
		
		synchronized(mListeners){
			for (Listener l:mListeners){
				l.OnDrawerClosed();
			}
		}
	}

	@Override
	public void onDrawerOpened() 
	{
		// Listeners are told before the handle image changes, while onDrawerClosed tells them
		// last.
		synchronized(mListeners){
			for (Listener l:mListeners){
				l.OnDrawerOpened();
			}
		}
		mDrawerHandle.setImageResource(R.drawable.handle_up_opened);
		
		if (mDrawerHandleDummy!=null){
			mDrawerHandleDummy.setVisibility(View.VISIBLE);
			mDrawer.getHandle().setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back is consumed only while the drawer is open; returning false lets the caller handle
		// back otherwise.
		if (keyCode == KeyEvent.KEYCODE_BACK && mDrawer!=null && mDrawer.isOpened()){
			mDrawer.animateClose();
			return true;
		}else{
			return false;
		}

		
	}

	@Override
	public void onMissionSelected(AbstractMissionWallController.MissionWallEntry entry) 
	{
	}

	@Override
	public boolean onMissionsSortBarSwiped() 
	{
		// Always closes the drawer and reports the swipe as handled.
		mDrawer.animateClose();
		return true;
	}

	@Override
	public void onMissionsStatsBarClicked() {
		mDrawer.animateClose();
	}
	
	@Override
	public void onSortOrderSelect(IAwardsManager.MissionsSortOrder sortOrder) 
	{
	}
	@Override
	public boolean onTouchDownAction() 
	{
		// Toggles the drawer and always reports the touch as handled.
		if (mDrawer.isOpened()){
			mDrawer.animateClose();
		}else{
			mDrawer.animateOpen();
		}
		return true;
	}

	@Override
	public void openDrawer() {
		// Does nothing if the drawer is already open.
		if (!mDrawer.isOpened()){
			mDrawer.animateOpen();
		}
	}

	/**
	 * A 400 ms CountDownTimer with 100 ms ticks; only onFinish acts, by calling openDrawer.
	 * CountDownTimer posts through a Handler, so this must be called on a thread with a Looper,
	 * such as the UI thread.
	 */
	@Override
	public void openDrawerDelayed() {
		(new CountDownTimer(DRAWER_OPEN_DELAY,100) {
				
				@Override
				public void onTick(long millisUntilFinished) {
					//do nothing
				}
				
				@Override
				public void onFinish() {
					openDrawer();
					
				}
			}).start();
	}
	
	@Override
	public void removeListener(Listener listener) 
	{
		// ArrayList.remove drops only the first matching listener.
		synchronized (this) {
			mListeners.remove(listener);
		}
	}

	@Override
	public void setRootLayout(View rootLayout) 
	{
		super.setRootLayout(rootLayout);
		
		// mRootLayout is stored before initView because initView looks up every widget through it.
		mRootLayout=rootLayout;
		initView();
		
	}

}
