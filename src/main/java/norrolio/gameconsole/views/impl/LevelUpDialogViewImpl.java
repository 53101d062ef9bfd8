/*
 * Fills a level-up award dialog. The base class receives the level-up title string, and
 * initSpecificViews picks up the title, description, icon and coin-bonus widgets. The setters then
 * fill string-resource patterns with the given values and write them into those widgets.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Inject;

import norrolio.gameconsole.views.AbstractAwardDialogView;
import norrolio.gameconsole.views.LevelUpDialogView;

public class LevelUpDialogViewImpl extends AbstractAwardDialogView implements LevelUpDialogView {

	private TextView mTitleWidget;
	private TextView mDescWidget;
	private ImageView mIconWidget;
	private TextView mCoinsBonusWidget;
	
	@Inject
	public LevelUpDialogViewImpl(Context context) {
		// Hands the level-up title resource to the shared award dialog base.
		super(context, R.string.level_up_title);
	}

	@Override
	protected void initSpecificViews(View rootLayout) {
		mTitleWidget = (TextView) rootLayout.findViewById(R.id.level_up_title_text);
		mDescWidget = (TextView) rootLayout.findViewById(R.id.level_up_desc_text);
		mIconWidget = (ImageView) rootLayout.findViewById(R.id.level_up_icon);
		mCoinsBonusWidget = (TextView) rootLayout.findViewById(R.id.level_up_coins_bonus_text);
	}
	@Override

	public void notifyBackKey() {
		// The back key is routed through the base dialog's back-click handling.
		super.notifyBackClicked();
	}

	@Override
	public void setBonusCoins(int coins) {
		// The coins-bonus pattern gets the coin count as its only argument, formatted through
		// AndroidUtils.usFormat.
		String pattern = mContext.getString(R.string.levelup_coins_bonus_text);
		mCoinsBonusWidget.setText(AndroidUtils.usFormat(pattern, coins));
	}

	@Override
	public void setLevel(int level) {
		// The level number fills the sub-title pattern, and the result goes into the title widget
		// rather than the description.
		String title = AndroidUtils.usFormat(mContext.getString(R.string.level_up_sub_title), level);
		mTitleWidget.setText(title);
	}

	@Override
	public void setLevelIcon(Bitmap image_data) {
		// A null bitmap leaves whatever icon the widget already shows.
		if (image_data != null) {
			mIconWidget.setImageBitmap(image_data);
		}
	}

	@Override
	public void setLevelName(String levelName) {
		// The level name fills the description pattern; for example, a name of "Expert" is placed
		// wherever the pattern's placeholder sits.
		String pattern = mContext.getString(R.string.level_up_description);
		String desc = AndroidUtils.usFormat(pattern, levelName);
		mDescWidget.setText(desc);
	}

}
