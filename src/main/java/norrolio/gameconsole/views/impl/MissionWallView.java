/*
 * Drives the mission wall screen. Once setRootLayout supplies the layout, it finds the grid, sort
 * bar, stats bar and loading text, attaches a MissionWallAdapter, and wires clicks, touches and
 * flings. Callers push data in: missions, coin bonus, XP to the next rank and the icon factory.
 * User actions flow out as listener callbacks: mission selected, stats bar clicked, sort bar
 * swiped and sort order chosen. The sort menu is rebuilt as a single-choice group with the last
 * choice checked, and each choice is also sent to analytics. setRootLayout must come before
 * setSortBarContextMenuProvider, which must come before registerSortBarContextMenuProvider or any
 * sort bar click.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.dalrodex.iap.AndroidRemoteLoggerAspect;
import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import norrolio.common.mvc.BaseView;
import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.controllers.AbstractMissionWallController;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.views.IMissionWallView;

public class MissionWallView extends BaseView implements IMissionWallView {

	/**
	 * Listeners are notified in the order they were added.
	 */
	protected List<Listener> m_Listeners = new ArrayList<Listener>();
	private MissionWallAdapter m_Adapter;

	private Context m_Context;
	private GridView m_GridView;

	private IAnalyticsManager m_Analytics;
	private GestureDetector m_GestureDetector;
	private TextView m_LoadingMissionsText;
	private TextView m_NextExperienceRankTextView;
	private String m_NextRankText;
	private View m_PlayerStatsBar;

	private TextView m_RemainingExperienceValueTextView;
	private View m_RootLayout;
	private boolean m_SetRootLayoutCalled;
	/**
	 * This remembers the last chosen sort item so the context menu can check it again. It starts
	 * on Featured.
	 */
	private int m_SelectedSortContextMenuItemResId = R.id.mission_sort_menu_featured;
	private View m_SortBar;
	private ActivityControlProvider m_SortContextMenuProvider;
	private TextView m_SortOptionTextView;
	/**
	 * Kept separately so that ending the loading state does not show a sort bar the caller has
	 * hidden.
	 */
	private boolean m_SortBarVisible = true;

	/**
	 * Only the context and analytics are set here. Every view field stays null until setRootLayout
	 * runs.
	 */
	@Inject
	public MissionWallView(Context context, IAnalyticsManager analytics) { 
		super(context);
		m_Analytics = analytics;
	}

	private void initView() {

		m_GridView = (GridView) m_RootLayout.findViewById(R.id.MissionWallListView);
		m_SortBar = m_RootLayout.findViewById(R.id.mission_wall_sort_bar);
		m_RemainingExperienceValueTextView = (TextView) m_RootLayout.findViewById(R.id.mw_remaingXpTextView);
		m_NextExperienceRankTextView = (TextView) m_RootLayout.findViewById(R.id.mw_nextXpLevelRankTextView);
		m_PlayerStatsBar = m_RootLayout.findViewById(R.id.player_stats_bar);
		m_LoadingMissionsText = (TextView) m_RootLayout.findViewById(R.id.loadingMissionsText);
		m_SortOptionTextView = (TextView) m_RootLayout.findViewById(R.id.SortOptionTextView);
		// This format string takes one integer rank and is used by setNextExperienceLevelRank.
		m_NextRankText = m_RootLayout.getResources().getString(R.string.mw_needed_to_reach_level);

		m_SortBar.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The provider is null until setSortBarContextMenuProvider runs, so a click before
				// then throws.
				m_SortContextMenuProvider.openContextMenuForView(v);
			}
		});

		m_Adapter = new MissionWallAdapter(m_Context);
		m_GridView.setAdapter(m_Adapter);
		// Grid taps go to onItemClick, which passes the tapped entry to every listener.
		m_GridView.setOnItemClickListener(this);
		m_PlayerStatsBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				synchronized (m_Listeners) {
					for (Listener listener : m_Listeners) {
						listener.onMissionsStatsBarClicked();
					}
				}
			}
		});
		listenForGestuersOnSortBar();
	}

	private void listenForGestuersOnSortBar() {
		// Touches on the sort bar go to onTouch, which feeds them to the gesture detector created
		// below.
		m_SortBar.setOnTouchListener(this);
		final WindowManager windowManager = (WindowManager) m_Context.getSystemService(Context.WINDOW_SERVICE);
		m_GestureDetector = new GestureDetector(m_Context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// The threshold is 7% of the display height, compared with vertical fling
				// velocity. On a 1920-pixel-high display it is 134.4, so a fling faster than that
				// up or down counts as a swipe.
				float yChangeThreshold = 7 * windowManager.getDefaultDisplay().getHeight() / 100.0f;
				if ((velocityY >= yChangeThreshold) || (velocityY <= -yChangeThreshold)) {
					// Every listener is called even after one consumes the swipe. The fling counts
					// as handled if any of them returned true.
					boolean consumed = false;					
					synchronized (m_Listeners ) {
						for (Listener listener : m_Listeners) {
							if (listener.onMissionsSortBarSwiped()) {
								consumed = true;
							}
						}
					}
					return consumed;
				}
				return false;
			}
		});
	}

	public void addListener(Listener listener) {
		synchronized (this) {
			m_Listeners.add(listener);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		AndroidRemoteLoggerAspect.aspectOf().adviceOnActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Only the four sort items are handled here. Any other menu item returns false so other
	 * handlers can take it.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		if (((item.getItemId() == R.id.mission_sort_menu_completed) ||
				(item.getItemId() == R.id.mission_sort_menu_most_rewarding) ||
				(item.getItemId() == R.id.mission_sort_menu_newest) ||
				(item.getItemId() == R.id.mission_sort_menu_featured))) {
			m_SelectedSortContextMenuItemResId = item.getItemId();
			IAwardsManager.MissionsSortOrder sortOrder = null;
			if (m_SelectedSortContextMenuItemResId == R.id.mission_sort_menu_completed) {
				m_SortOptionTextView.setText(R.string.completed);
				sortOrder = IAwardsManager.MissionsSortOrder.CompletedFirst;
			} else if (m_SelectedSortContextMenuItemResId == R.id.mission_sort_menu_most_rewarding) {
				m_SortOptionTextView.setText(R.string.most_rewarding);
				sortOrder = IAwardsManager.MissionsSortOrder.MostRewarding;
			} else if (m_SelectedSortContextMenuItemResId == R.id.mission_sort_menu_newest) {
				m_SortOptionTextView.setText(R.string.newest);
				sortOrder = IAwardsManager.MissionsSortOrder.Newest;
			} else if (m_SelectedSortContextMenuItemResId == R.id.mission_sort_menu_featured) {
				m_SortOptionTextView.setText(R.string.featured);
				sortOrder = IAwardsManager.MissionsSortOrder.Featured;
			} else {
				return false;
			}

			if (sortOrder != null) {
				synchronized (m_Listeners) {
					for (Listener listener : m_Listeners) {
						listener.onSortOrderSelect(sortOrder);
					}
				}
				// Analytics receives the label just set on the sort text view, not the enum name.
				m_Analytics.MissionsSorted(m_SortOptionTextView.getText().toString());
				return true;
			}
		}
		return false;
	}

	public boolean onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, MenuInflater inflater) {
		if (v == m_SortBar) {
			inflater.inflate(R.menu.missions_sort_options, menu);

			// copy items, delete them from the menu, add ourselves 
			// with the new group, because we need to assign them group id in order to make it checkable radio group
			List<MenuItem> items = new ArrayList<MenuItem>();
			// The items are copied before removal, because removing by index while looping would
			// shift the later positions.
			for (int i=0;i<menu.size();++i) {
				MenuItem item = menu.getItem(i);
				items.add(item);
			}
			for (MenuItem item : items) {
				menu.removeItem(item.getItemId());
			}
			for (MenuItem item: items) {
				// Re-adding every item in group 1 lets setGroupCheckable with exclusive set to
				// true turn them into a radio group.
				menu.add(1 /* group id*/, item.getItemId(), 0, item.getTitle());
			}
			menu.setGroupCheckable(1, true, true);

			menu.setHeaderTitle(m_Context.getResources().getText(R.string.mw_sorting_dialog_header_text));

			// If the remembered item is missing, the event is logged and the menu still opens,
			// just with nothing checked.
			MenuItem selectedItem = menu.findItem(m_SelectedSortContextMenuItemResId);
			if (selectedItem == null) {
				Ln.d("wtf cannot find prev selected sort item");
				return true;
			}

			selectedItem.setChecked(true);
			return true;
		}
		return false;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
		// The cast assumes the grid's adapter returns MissionWallEntry objects for its positions.
		AbstractMissionWallController.MissionWallEntry selected = (AbstractMissionWallController.MissionWallEntry)m_GridView.getItemAtPosition(position);
		synchronized (m_Listeners) {
			for(Listener item : m_Listeners) {
				item.onMissionSelected(selected);
			}
		}
	}

	/**
	 * No key is handled here, so every key event falls through to other handlers.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) { return false; }

	public boolean onTouch(View v, MotionEvent event) {
		if (v.equals(m_SortBar)) {
			// Only the sort bar's touches reach the gesture detector. Its return value reports
			// whether a qualifying fling was consumed.
			return m_GestureDetector.onTouchEvent(event);
		}

		return false;
	}

	public void registerSortBarContextMenuProvider() {
		m_SortContextMenuProvider.registerViewForContextMenu(m_SortBar);
	}

	public void removeListener(Listener listener) {
		synchronized (this) {
			m_Listeners.remove(listener);
		}
	}

	public void scrollToTop() {
		// The guards skip the call before setRootLayout, when no adapter is set, or when the grid
		// is empty.
		if ((m_GridView != null) && (m_GridView.getAdapter() != null) && (m_GridView.getAdapter().getCount() > 0)) {
			m_GridView.setSelection(0);
		}
	}

	public void setCoinsBonus(int coinsBonus) {
		m_Adapter.setCoinsBonus(coinsBonus);
	}

	public void setIconProviderFactory(MissionWallAdapter.MissionIconProviderFactory factory) {
		m_Adapter.setMissionIconProviderFactory(factory);
	}

	public void setMissions(Collection<AbstractMissionWallController.MissionWallEntry> missions) {
		// Null or empty input shows the loading text instead, and the adapter keeps whatever
		// missions it had before.
		if ((missions != null) && (missions.size() != 0)) {
			m_GridView.setVisibility(View.VISIBLE);
			setShowMissionsLoading(false);
			m_Adapter.setMissions(missions);
			m_Adapter.refresh();
		} else {
			setShowMissionsLoading(true);
		}
	}

	public void setNextExperienceLevelRank(int rank) {
		m_NextExperienceRankTextView.setText(AndroidUtils.usFormat(m_NextRankText, rank));
	}

	public void setRemainingExperienceValue(int value) {
		// The value is formatted in the default locale, so 12000 reads "12,000" under a US locale.
		m_RemainingExperienceValueTextView.setText(NumberFormat.getInstance().format(value));
	}

	@Override
	public void setRootLayout(View view) {
		super.setRootLayout(view);

		// This flag is what setSortBarContextMenuProvider checks to enforce its call order.
		m_SetRootLayoutCalled = true;
		m_RootLayout = view;
		// This context is used for the adapter, the gesture detector, the window manager and the
		// strings.
		m_Context = m_RootLayout.getContext();
		initView();
	}

	public void setShowMissionsLoading(boolean loading) {
		// While loading, the grid and sort bar are hidden and the loading text is shown. The sort
		// bar comes back only if it was not hidden through setShowMissionsSort.
		m_GridView.setVisibility(loading? View.GONE : View.VISIBLE);
		m_SortBar.setVisibility((loading || !m_SortBarVisible)? View.GONE : View.VISIBLE);
		m_LoadingMissionsText.setVisibility(loading? View.VISIBLE : View.GONE);
	}	

	public void setShowMissionsSort(boolean visible) {
		m_SortBarVisible = visible;
		m_SortBar.setVisibility(visible? View.VISIBLE : View.GONE);
	}

	public void setShowStats(boolean visible) {
		// This assumes the stats bar is a ViewGroup. Only its children are hidden, so the bar
		// itself keeps its layout space and click listener.
		ViewGroup statsBar = (ViewGroup) m_PlayerStatsBar;
		int count = statsBar.getChildCount();
		int visibility = visible? View.VISIBLE : View.GONE;
		for (int i=0; i<count; i++) {
			View view = statsBar.getChildAt(i);
			view.setVisibility(visibility);
		}
	}

	public void setSortBarContextMenuProvider(ActivityControlProvider provider) {
		// Called before setRootLayout, the sort bar this provider serves would not exist yet, so
		// the call fails fast.
		if (!m_SetRootLayoutCalled) {
			throw new RuntimeException("Called setSortBarContextMenuProvider() before setRootLayout!");
		}
		m_SortContextMenuProvider = provider;
	}

	public void showNoMissionsStatusText(String appName) {
		m_LoadingMissionsText.setMovementMethod(LinkMovementMethod.getInstance());

		String noMissionText = AndroidUtils.usFormat(m_Context.getString(R.string.mission_suggestion_subject), appName);
		// Non-breaking spaces keep the suggestion text from wrapping across lines when rendered as
		// HTML.
		noMissionText = noMissionText.replace(" ", "&nbsp;"); // don't break word on spaces
		noMissionText = AndroidUtils.usFormat(m_Context.getString(R.string.game_has_no_missions), noMissionText);

		// The text is parsed as HTML, and the LinkMovementMethod set above makes any links in it
		// clickable.
		m_LoadingMissionsText.setText(Html.fromHtml(noMissionText));
	}
}
