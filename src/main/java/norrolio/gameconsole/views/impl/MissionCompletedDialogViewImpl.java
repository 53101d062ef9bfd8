/*
 * Fills a mission-completed award dialog. The base class receives the title resource, and
 * initSpecificViews picks up the title, description, icon, XP and coin widgets. The setters then
 * write values into those widgets. The coin line is built as HTML so that the main amount shows in
 * bold.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Inject;

import java.text.NumberFormat;

import norrolio.gameconsole.views.AbstractAwardDialogView;
import norrolio.gameconsole.views.MissionCompletedDialogView;

/**
 * Mission completed dialog. 
 */
public class MissionCompletedDialogViewImpl extends AbstractAwardDialogView implements MissionCompletedDialogView {

	private TextView mTitleWidget;
	private TextView mDescWidget;
	private ImageView mIconWidget;
	
	private TextView mXpWidget;
	private TextView mCoinsWidget;
	
	@Inject
	public MissionCompletedDialogViewImpl(Context context) {
		super(context, R.string.mission_completed_title);
	}
	
	@Override
	protected void initSpecificViews(View rootLayout) {
		mTitleWidget = (TextView) rootLayout.findViewById(R.id.mission_title_text);
		mDescWidget = (TextView) rootLayout.findViewById(R.id.mission_desc_text);
		mIconWidget = (ImageView) rootLayout.findViewById(R.id.mission_icon);
		mXpWidget = (TextView) rootLayout.findViewById(R.id.mission_xp_text);
		mCoinsWidget = (TextView) rootLayout.findViewById(R.id.mission_coins_text);
	}
	
	@Override
	public void notifyBackKey() {
		super.notifyBackClicked();
	}


	@Override
	public void setCoins(final int coins, final int coins_bonus, int coins_bonus_per) {
		// Coins go through the default-locale NumberFormat, so 12345 shows as "12,345" in an
		// English locale before being wrapped in bold tags.
		Object arg[] = new Object[] {
						NumberFormat.getInstance().format(coins) 
		};
		StringBuilder coinsText = new StringBuilder(AndroidUtils.usFormat("<b>%s</b>", arg));
		
		// With a zero bonus, only the bold amount shows. Otherwise a space and the bonus pattern
		// follow, filled with the formatted bonus and coins_bonus_per. For example, 500 coins with
		// a bonus of 50 and a per value of 10 gives "<b>500</b> " plus the pattern filled with
		// "50" and 10.
		if (coins_bonus != 0) {
			coinsText.append(" ");
			String pattern = mContext.getString(R.string.award_dialog_coins_bonus);
			coinsText.append(AndroidUtils.usFormat(pattern, NumberFormat.getInstance().format(coins_bonus), coins_bonus_per));
		}
		// Html.fromHtml turns the tags into styled text, so the bold markup is rendered rather
		// than shown literally.
		mCoinsWidget.setText(Html.fromHtml(coinsText.toString()));
	}

	@Override
	public void setDescription(String description) {
		mDescWidget.setText(description);
	}

	@Override
	public void setIcon(Bitmap image_data) {
		// A null bitmap keeps the icon the layout already has.
		if (image_data != null) {
			mIconWidget.setImageBitmap(image_data);
		}
	}

	@Override
	public void setSubTitle(String missionName) {
		mTitleWidget.setText(missionName);
	}

	@Override
	public void setXp(int xp) {
		// XP is written as a raw number, unlike coins, which get locale grouping separators.
		mXpWidget.setText(String.valueOf(xp));
	}
}
