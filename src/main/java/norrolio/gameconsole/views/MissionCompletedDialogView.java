/*
 * Setters that fill a mission-completed award dialog, on top of the share, next and back it
 * inherits.
 */
package norrolio.gameconsole.views;

import android.graphics.Bitmap;

/**
 * The award dialog of a completed mission.
 */
public interface MissionCompletedDialogView extends AwardDialogView {
	/**
	 * Coins arrive as three separate ints: coins, coins_bonus and coins_bonus_per.
	 */
	public void setCoins(int coins, int coins_bonus, int coins_bonus_per);

	public void setDescription(String description);

	public void setIcon(Bitmap image_data);

	public void setSubTitle(String missionName);

	public void setXp(int xp);
}
