/*
 * Declares the contract for player progress: experience points, per-currency coin balances,
 * missions with their icons, experience levels, badges and award polling. Balances are keyed by a
 * currency id string, with DEFAULT_CURRENCY_ID as a fixed key. Missions can be listed with a
 * filter and a sort order from the nested enums, and getMissionSortComparator exposes the ordering
 * for a given sort order.
 */
package norrolio.gameconsole.services;

import java.util.Comparator;
import java.util.List;
import java.util.Queue;

import norrolio.common.components.mailslot.MailslotMessage;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.ExperienceLevel;
import norrolio.gameconsole.core.models.Mission;

public interface IAwardsManager {
	public static enum MissionsSortOrder {
		Featured,
		MostRewarding,
		Newest,
		CompletedFirst; 
	}
	
	public static enum MissionsFilter {
		None,
		NotCompleted,
		Completed,
		Badges
	}
	
	String DEFAULT_CURRENCY_ID = "dalrodex_coins";
	
	void setExperiencePoints(int xp);
	int getExperiencePoints();
	
	void setCoinBalance(String currencyId, int balance);
	int getCoinBalance(String currencyId);
	/**
	 * Both calls return an int and both declare WithdrawException, the deposit included.
	 */
	int depositAmount(String currencyId, int amount) throws WithdrawException;
	int withdrawAmount(String currencyId, int amount) throws WithdrawException;
		
	Mission getMission(long missionId);

	Mission getMission(Application app, String missionId);

	byte[] getMissionIcon(Mission m);
	Iterable<Mission> getMissions(MissionsFilter filter, MissionsSortOrder sortOrder);
	Iterable<Mission> getMissionsByApp(Application app);
	
	ExperienceLevel getCurrentExperienceLevel();
	ExperienceLevel getNextExperienceLevel();
	public List<ExperienceLevel> getAllLevels();
	byte[] getExperienceLevelIcon(ExperienceLevel experienceLevel);
	
	public static enum CompletedMissionSource {
		SyncNew,
		SyncExisting,
		UnlockBadge;
	}
	void setCompleted(Application app, Mission m, CompletedMissionSource source);
	
	void unlockBadge(Application app, String badgeId);
	boolean isBadgeUnlocked(Application app, String badgeId);
    String getGoogleIdByBadgeId(String badgeId);
    String getBadgeIdByGoogleId(String googleId);

	void appRated();

    void init();
    Queue<MailslotMessage> getPolledAwards();

    /**
     * Outcome is reported through the two callbacks rather than a return value; getPolledAwards
     * separately hands out a queue of MailslotMessage.
     */
    public void pollForAwards(Runnable onSuccess, Runnable onFailure);

    public Comparator<Mission> getMissionSortComparator(IAwardsManager.MissionsSortOrder sortOrder);
}
