/*
 * Declares login status, badge unlocking and achievement display for a game service.
 */
package norrolio.gameconsole.services;

public interface IGooglePlayService {

    public boolean isLoggedIn();

    void unlockBadge(String badgeId);

    void showAchievements();

}
