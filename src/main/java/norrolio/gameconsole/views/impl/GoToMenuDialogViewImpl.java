/*
 * Menu dialog view that turns taps on up to four image buttons, and the back key, into calls on
 * each registered listener. setRootLayout must be called first so that initViews can find the
 * buttons. The more-missions and back-to-game buttons are optional, while the more-games and
 * other-games buttons must be present in the layout.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.Inject;

import java.util.ArrayList;
import java.util.List;

import norrolio.common.mvc.BaseView;
import norrolio.gameconsole.views.GoToMenuDialogView;

public class GoToMenuDialogViewImpl extends BaseView implements GoToMenuDialogView {

	/**
	 * A plain list with no locking. A listener added twice fires twice per tap, and removeListener
	 * drops only its first copy.
	 */
	private List<Listener> mListeners = new ArrayList<Listener>();
	private ImageButton mMoreMissionsWidget;
	private ImageButton mBackToGameWidget;
	private ImageButton mMoreGamesWidget;
	private ImageButton mMoreMissionsInOtherGamesWidget;


	@Inject
	public GoToMenuDialogViewImpl(Context context) {
		super(context);
	}
	
	@Override
	public void addListener(Listener listener) {
		mListeners.add(listener);
	}

	@Override
	public void notifyBackKey() {
		// The back key reaches each listener as onBackPressed, in the order the listeners were
		// added.
		for (Listener listener : mListeners) {
			listener.onBackPressed();
		}
	}

	@Override
	public void removeListener(Listener listener) {
		mListeners.remove(listener);
	}

	@Override
	public void setRootLayout(View rootLayout) {
		super.setRootLayout(rootLayout);
		
		initViews(rootLayout);
	}
	
	private void initViews(View rootLayout) {
		mMoreGamesWidget = (ImageButton) rootLayout.findViewById(R.id.goto_menu_button_more_games);
		mMoreMissionsWidget = (ImageButton) rootLayout.findViewById(R.id.goto_menu_button_more_missions);
		mBackToGameWidget = (ImageButton) rootLayout.findViewById(R.id.goto_menu_button_back_to_game);
		mMoreMissionsInOtherGamesWidget = (ImageButton)rootLayout.findViewById(R.id.goto_menu_button_more_missions_other_games);
		
		// These two buttons may be absent from the layout, so a handler is attached only when the
		// button is found.
		if (mMoreMissionsWidget != null) {
			View.OnClickListener onClick = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					for (Listener listener : mListeners) {
						listener.onMoreMissions();
					}
				}
			};
			
			mMoreMissionsWidget.setOnClickListener(onClick);
		}
		
		if (mBackToGameWidget != null) {
			View.OnClickListener onClick = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					for (Listener listener : mListeners) {
						listener.onBackToGame();
					}
				}
			};
			
			mBackToGameWidget.setOnClickListener(onClick);
		}
		
		// No null check follows, so the layout must contain the more-games and other-games
		// buttons, or setOnClickListener throws a NullPointerException.
		View.OnClickListener onClick = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				for (Listener listener : mListeners) {
					listener.onMoreGames();
				}
			}
		};
		
		mMoreGamesWidget.setOnClickListener(onClick);
		
		// Each handler loops over mListeners at tap time, so listeners added after setRootLayout
		// are still notified.
		View.OnClickListener onMoreMissionsInOtherAppsClick = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				for (Listener listener : mListeners) {
					listener.onMoreMissionsInOtherGames();
				}
			}
		};
		
		mMoreMissionsInOtherGamesWidget.setOnClickListener(onMoreMissionsInOtherAppsClick);
		

	}
}
