/*
 * A focusable grid that shows catalog entries through an AppsAdapter and passes taps and D-pad
 * keys on to a CatalogController. The constructor builds the adapter with an ImageCache taken from
 * the application context's injector. The adapter is attached to the grid only on the first
 * setController call that has a non-null controller. release detaches the grid from the adapter
 * and drops it.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dalrodex.utils.Ln;
import com.dalrodex.utils.MoDi;

import java.io.IOException;

import norrolio.gameconsole.controllers.CatalogController;
import norrolio.gameconsole.services.ImageCache;

public class ConsoleGridView extends GridView implements AdapterView.OnItemClickListener {
	
	private AppsAdapter mAdapter;
	private CatalogController mController;
	/**
	 * Makes sure setAdapter runs only once; later setController calls only hand the new controller
	 * to the adapter.
	 */
	private Boolean mAdapterSet = false;
	
	public ConsoleGridView(Context c) {
		this(c, null);
	}
	
	public ConsoleGridView(Context c, AttributeSet attr) {
		super(c, attr);	
		// With a null context, no adapter, focus settings or click listener are set up.
		if (c != null) {
			mAdapter = new AppsAdapter(c, this, MoDi.getInjector(c.getApplicationContext()).getInstance(ImageCache.class));
			setFocusable(true);
			setFocusableInTouchMode(true);
			setOnItemClickListener(this);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		try {
			// Forwards the activation to the controller
			mController.appActivated(position);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
		
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        Ln.v("onKeyDown: %d; position: %d", keyCode, getSelectedItemPosition());
		int position = getSelectedItemPosition();
		// Keys are handled only when an item is selected and the adapter holds a view for it;
		// returning false otherwise lets the key go to other handlers.
		if (position != View.NO_ID && mAdapter.getPositionView(position) != null) {
			GameCatalogView catalogView = mAdapter.getPositionView(position);
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
				try {
					mController.appActivated(position);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return true;
			// Left asks the controller to swipe the selected card backward (false) and right asks
			// it to swipe forward (true), the same values GameCatalogView.onFling passes.
			case KeyEvent.KEYCODE_DPAD_LEFT:
				mController.onSwipe(catalogView, false);
				return true;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				mController.onSwipe(catalogView, true);
				return true;

			default:
				return super.onKeyDown(keyCode, event);
			}
		} else {
			return false;
		}
	}
	
	public void refreshAdapter() {
		mAdapter.notifyDataSetChanged();
	}

	public void release() {
		if (mAdapter != null) {
			Ln.v("releasing adapter references and resources");		
			// The grid is detached before the adapter frees its resources, so the grid stops
			// asking it for views.
			setAdapter(null);
			mAdapter.release();
			mAdapter = null;
		}
	}
	
	public void setController(CatalogController controller) {
		mController = controller;
		mAdapter.setController(mController);
		if (!mAdapterSet && mController != null) {
			setAdapter(mAdapter);
			mAdapterSet = true;
		}
	}
	
}
