package norrolio.gameconsole.views;

import android.graphics.Bitmap;

/**
 * The award dialog of a new experience level.
 */
public interface LevelUpDialogView extends AwardDialogView {
	public void setBonusCoins(int coins);

	public void setLevel(int level);

	/**
	 * The icon of the new level.
	 */
	public void setLevelIcon(Bitmap image_data);

	public void setLevelName(String levelName);
}
