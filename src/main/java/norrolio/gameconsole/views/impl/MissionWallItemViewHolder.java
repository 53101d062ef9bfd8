/*
 * Fills one mission wall list item from a mission wall entry. The constructor finds each child
 * view once and gets an ImageCache from the injector bound to the application context.
 * setMissionWallEntry then writes the title, description, XP, coins and image. Both the completed
 * and the open branch set every icon, color and visibility, so a reused holder never keeps the
 * look of an earlier entry. The mission image is looked up in the cache by mission ID, decoded
 * synchronously on a miss, and stored for later binds.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.MoDi;

import java.text.NumberFormat;
import java.util.UUID;

import norrolio.gameconsole.controllers.AbstractMissionWallController;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.services.ImageCache;

public class MissionWallItemViewHolder {

	/**
	 * A random value is created once per class load, so cached mission bitmaps sit under a
	 * namespace that changes on each process start and is known only to this class.
	 */
	private final static String MISSIONS_TYPE = UUID.randomUUID().toString();

	private ImageView m_CompletedMissionWallImageView;
	private ImageView m_MissionCoinImageView;
	private TextView m_MissionDescriptionTextView;
	private TextView m_MissionTitleTextView;
	private TextView m_MissionWallCoinValueTextView;
	private ImageView m_MissionWallImageView;
	private TextView m_MissionWallXpValueTextView;
	private ImageView m_MissionXpImageView;

	private View m_ItemView;
	private final ImageCache m_ImageCache;
	private Resources m_Resources;

	/**
	 * itemView must be non-null. The context supplies the resources for strings and colors, and
	 * its application context selects the injector.
	 */
	public MissionWallItemViewHolder(Context context, View itemView) {
		if (itemView == null) { throw new IllegalArgumentException("itemView cannot be null!"); }
		m_ItemView = itemView;
		m_Resources = context.getResources();
		m_ImageCache = MoDi.getInjector(context.getApplicationContext()).getInstance(ImageCache.class);

		// This runs after m_ItemView is assigned, because initView searches inside that view.
		initView();
	}

	/**
	 * If the layout lacks any of these IDs, that field stays null and setMissionWallEntry throws a
	 * NullPointerException when it touches it.
	 */
	private void initView() {
		m_MissionTitleTextView = (TextView) m_ItemView.findViewById(R.id.MissionTitleTextView);
		m_MissionDescriptionTextView = (TextView) m_ItemView.findViewById(R.id.MissionDescriptionTextView);
		m_MissionWallXpValueTextView = (TextView) m_ItemView.findViewById(R.id.MissionWallXpValue);
		m_MissionXpImageView = (ImageView) m_ItemView.findViewById(R.id.mission_entity_xp_icon);
		m_MissionWallCoinValueTextView = (TextView) m_ItemView.findViewById(R.id.MissionWallCoinValue);
		m_MissionCoinImageView = (ImageView) m_ItemView.findViewById(R.id.mission_entity_coin_icon);
		m_CompletedMissionWallImageView = (ImageView) m_ItemView.findViewById(R.id.mw_completed_imageView);
		m_MissionWallImageView = (ImageView) m_ItemView.findViewById(R.id.MissionWallImageView);
	}

	/**
	 * coinsBonus is a percentage shown next to the coin value of open missions. dataProvider is
	 * decoded only when the cache has no bitmap for this mission.
	 */
	public void setMissionWallEntry(AbstractMissionWallController.MissionWallEntry missionWallEntry, int coinsBonus, ImageCache.ImageDataProvider dataProvider) {
		if (missionWallEntry == null) { throw new IllegalArgumentException("missionWallEntry cannot be null!"); }
		Bitmap cachedBitmap;
		Mission mission = missionWallEntry.getMission();

		// update view according to mission state
		String playGameStr = null;
		// The chosen string is a format that takes the app name and then the mission description,
		// so both branches below can share it.
		if (missionWallEntry.isAppInstalled()) {
			playGameStr = m_Resources.getString(R.string.play_game_and_mission_desc);
		} else {
			playGameStr = m_Resources.getString(R.string.install_game_and_mission_desc);
		}
		// Completed missions get gray icons, the completed colors and the before or after
		// description. Open missions get the normal icons and colors.
		if (mission.isCompleted()) {
			m_CompletedMissionWallImageView.setVisibility(View.VISIBLE);
			m_MissionXpImageView.setImageResource(R.drawable.xp_icon_gray);
			m_MissionWallXpValueTextView.setTextColor(m_Resources.getColorStateList(R.drawable.mw_item_description_text_color_completed));
			m_MissionCoinImageView.setImageResource(R.drawable.coin_icon_gray);
			m_MissionWallCoinValueTextView.setTextColor(m_Resources.getColorStateList(R.drawable.mw_item_description_text_color_completed));
			m_MissionDescriptionTextView.setText(AndroidUtils.usFormat(playGameStr, missionWallEntry.getAppName(), mission.getAfterDesc()));
			m_MissionTitleTextView.setTextColor(m_Resources.getColorStateList(R.drawable.mw_item_text_color_completed));
			m_MissionDescriptionTextView.setTextColor(m_Resources.getColorStateList(R.drawable.mw_item_description_text_color_completed));
		} else {
			// The completed badge must be hidden explicitly, because this holder may still show it
			// from an earlier completed entry.
			m_CompletedMissionWallImageView.setVisibility(View.GONE);
			m_MissionXpImageView.setImageResource(R.drawable.xp_icon);
			m_MissionWallXpValueTextView.setTextColor(m_Resources.getColorStateList(R.drawable.mw_item_xp_text_color));
			m_MissionCoinImageView.setImageResource(R.drawable.coin_icon);
			m_MissionWallCoinValueTextView.setTextColor(m_Resources.getColorStateList(R.drawable.mw_item_coin_text_color));
			m_MissionDescriptionTextView.setText(AndroidUtils.usFormat(playGameStr, missionWallEntry.getAppName(), mission.getBeforeDesc()));
			m_MissionTitleTextView.setTextColor(m_Resources.getColorStateList(R.drawable.mw_item_text_color));
			m_MissionDescriptionTextView.setTextColor(m_Resources.getColorStateList(R.drawable.mw_item_description_text_color));
		}

		m_MissionTitleTextView.setText(mission.getTitle());
		// The number is formatted in the default locale, so 1500 XP reads "1,500" under a US
		// locale.
		m_MissionWallXpValueTextView.setText(NumberFormat.getInstance().format(mission.getXp()));
		// A mission worth zero coins hides both the coin icon and its value.
		if (mission.getCoins() == 0) {
			m_MissionCoinImageView.setVisibility(View.GONE);
			m_MissionWallCoinValueTextView.setVisibility(View.GONE);
		} else {
			m_MissionCoinImageView.setVisibility(View.VISIBLE);
			m_MissionWallCoinValueTextView.setVisibility(View.VISIBLE);
			// The bonus appears only for open missions with a nonzero bonus. For example, 1200
			// coins with a bonus of 20 gives "1,200 (+20%)" under a US locale, because "%%" prints
			// a literal percent sign.
			if ((coinsBonus == 0) || mission.isCompleted()) {
				m_MissionWallCoinValueTextView.setText(NumberFormat.getInstance().format(mission.getCoins()));
			} else {
				m_MissionWallCoinValueTextView.setText(AndroidUtils.usFormat("%s (+%d%%)", NumberFormat.getInstance().format(mission.getCoins()), Integer.valueOf(coinsBonus)));
			}
		}

		// The cache key is the mission ID as a decimal string under the class-wide namespace.
		cachedBitmap = m_ImageCache.get(MISSIONS_TYPE, Long.toString(mission.getID()));
		if (cachedBitmap == null) {
			// Decoding runs on the calling thread. A null result is not cached, so the next bind
			// tries again.
			cachedBitmap = m_ImageCache.decodeSync(dataProvider);
			if (cachedBitmap != null) {
				m_ImageCache.put(MISSIONS_TYPE, Long.toString(mission.getID()), cachedBitmap);
			}
		}

		// A null bitmap clears the image view, so a reused holder does not keep the previous
		// mission's picture.
		m_MissionWallImageView.setImageBitmap(cachedBitmap);
	}
}
