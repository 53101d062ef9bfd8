package norrolio.gameconsole.views;

import android.app.Activity;

/**
 * Counts the awards the user has not seen and shows an overlay over the game for them.
 */
public interface OverlayManager {
	/**
	 * None means there is no overlay to show.
	 */
	public static enum DalrodexOverlayType {
		None,
		LevelUp,
		MissionCompleted
	}

	public void increaseNumLevelUps();

	public void increaseNumUnlockedMissions();

	public void onCreate(Activity activity);

	/**
	 * Zeroes the counts of level-ups and unlocked missions not yet seen.
	 */
	public void resetStats();

	/**
	 * Returns whether an overlay was shown.
	 */
	public boolean showOverlay(Activity currActivity, Runnable onCloseCallback, int room);

	public void unlockingBadge(boolean lock);
}
