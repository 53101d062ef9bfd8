/*
 * Binds a game's detail page. Once a root layout is supplied, it finds the image, title,
 * description, logo, more-games button and action button, and turns their clicks into calls on
 * each registered listener. The setters push the game's bitmap, name, description and
 * install-or-play state into those widgets. setRootLayout must run before any setter or click,
 * because the widget fields stay null until initView fills them.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.Inject;

import java.util.ArrayList;
import java.util.List;

import norrolio.common.mvc.BaseView;
import norrolio.gameconsole.views.IGamePageView;

public class GamePageViewImpl extends BaseView implements IGamePageView {

	
	/**
	 * The two looks the action button can take; setActionButtonState maps each one to a background
	 * drawable.
	 */
	public static enum ActionButtonState{
		Play,
		Install,
	}
	private TextView mGameDescription;
	/**
	 * Holds the listeners told about clicks. Each click handler walks this list while holding the
	 * list's own monitor.
	 */
	private List<Listener> mListeners = new ArrayList<Listener>();
	private View mRootLayout;
	private ImageView mMoreGamesButton;
	private ImageView mGamePageImage;
	private TextView mGameTitle;
	private Button mGamePageAction;
	private ImageView mLogo;
	
	@Inject
	public GamePageViewImpl(Context context) {
		super(context);
	}

	/**
	 * Reads every widget from mRootLayout, so that field must already be set. Each id must exist
	 * in the layout, because every widget found here gets a click listener with no null check.
	 */
	private void initView(){
		mGamePageImage=(ImageView)mRootLayout.findViewById(R.id.game_page_image);
		mGameTitle =(TextView)mRootLayout.findViewById(R.id.game_page_game_title);
		mGameDescription =(TextView)mRootLayout.findViewById(R.id.game_page_game_description);
		mMoreGamesButton=(ImageView)mRootLayout.findViewById(R.id.all_games_button);
		mLogo =(ImageView)mRootLayout.findViewById(R.id.logo);
		mGamePageAction=(Button)mRootLayout.findViewById(R.id.game_page_action);

		mMoreGamesButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				synchronized (mListeners){
					for (IGamePageView.Listener listener : mListeners){
						listener.onMoreGamesClicked();
					}
				}

			}
		});
		
		mLogo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				synchronized (mListeners){
					for (IGamePageView.Listener listener : mListeners){
						listener.onLogoClicked();
					}
				}
			}
		});
		
		mGamePageAction.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				synchronized (mListeners){
					for (IGamePageView.Listener listener : mListeners){
						listener.onActionButtonClicked();
					}
				}
			}
		});
		
		// A tap on the game image fires the same onActionButtonClicked callback as the action
		// button, so listeners cannot tell the two apart.
		mGamePageImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				synchronized (mListeners){
					for (IGamePageView.Listener listener : mListeners){
						listener.onActionButtonClicked();
					}
				}
			}
		});
	}
	
	@Override
	public void addListener(Listener listener) {
		// Adding the same listener twice stores it twice, so it is called twice per click.
		synchronized (this) {
			mListeners.add(listener);
		}
	}
	
	@Override
	public void removeListener(Listener listener) {
		// ArrayList.remove drops only the first matching entry, so a listener added twice stays
		// registered once.
		synchronized (this) {
			mListeners.remove(listener);
		}
	}

	@Override
	public void setActionButtonState(ActionButtonState state){
		// Only Install selects the install background; Play and null both fall through to the play
		// background.
		if (state == ActionButtonState.Install){
			mGamePageAction.setBackgroundResource(R.drawable.game_page_install_button_selector);
		}else{
			mGamePageAction.setBackgroundResource(R.drawable.game_page_play_button_selector);
		}

	}

	@Override
	public void setGameBitmap(Bitmap bmp) {
		mGamePageImage.setImageBitmap(bmp);
	}
	
	@Override
	public void setGameDescription(String description) {
		// The description view is skipped when the layout lacks it, unlike the title and image
		// setters, which assume their views exist.
		if (mGameDescription!=null){
			mGameDescription.setText(description);
		}

	}

	@Override
	public void setGameName(String name) {
		mGameTitle.setText(name);
	}
	
	@Override
	public void setRootLayout(View rootLayout) {
		super.setRootLayout(rootLayout);
		
		// The root is stored before initView because initView looks up every widget through
		// mRootLayout.
		mRootLayout = rootLayout;
		initView();
	}

}
