/*
 * Declares the analytics reporting contract: apart from configure, which takes a domain and a
 * development-server flag, each method reports one event with the objects it concerns. The string
 * constants give fixed label values and a key name, and the two nested enums give closed sets of
 * values, one of them used as the selection-source parameter of MissionSelected.
 */
package norrolio.gameconsole.services;

import norrolio.gameconsole.controllers.CatalogController;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.ExperienceLevel;
import norrolio.gameconsole.core.models.Mission;

public interface IAnalyticsManager {
    String Display = "Display";
    String REFERRER_PAGE_DESKTOP = "Desktop";
    String REFERRER_PAGE_EXIT_GAME = "ExitGame";
    String LANDING_PAGE_HOME = "Home";
    String LANDING_PAGE_GAME_PAGE = "GamePage";
    String Close = "Close";
    String Opportunity = "Opportunity";
    String See_Missions = "See_Missions";
    String See_level = "See_level";
    String CATALOG_LAUNCH_REFERRER_EXTRA = "catalogLaunchReferrer";
    String REFERRER_MORE_GAMES = "MoreGames";
    String REFERRER_MORE_MISSIONS = "Missions";
    String LABEL_BILLING_VIA_BANGO = "BANGO";
    String LABEL_BILLING_VIA_PELEPHONE = "PELEPHONE";
    String LABEL_BILLING_VIA_FORTUMO = "FORTUMO";
    /**
     * Fixed sentinel for a transaction id that is not valid; compare against this constant rather
     * than repeating its literal.
     */
    int INVALID_TRANSACTION_ID = -99422947;

    void configure(String domain, boolean enableDevServer);

    void launched(String referrer, String agent, String landingPage);

    void GameLaunched(Application app);

    void GameInstallStart(Application app);

    void gameCardClicked(Application app);

    void GameDownloadStart(Application app);

    void GameDownload(
            Application app, boolean upgrade, boolean supportsResume,
            boolean wifi);

    void DescriptionViewed(Application app, boolean usedGoToMissionButton);

    void moreGamesMissionPage(Application app);

    void MissionSelected(Application app, Mission mission, MissionSelectionSource source);

    void MissionCompleted(Application app, Mission mission);

    void MissionWallView();

    void MissionsSorted(String filterMode);

    void ChangedFilterMode(CatalogController.CatalogFilterMode filterMode, String source);

    void levelUpShare(Application game, int level);

    void levelUpMoreMissions(Application game, int level);

    void redirectMarketOk(Application app);

    void redirectMarketCancel(Application app);

    void rateUsDisplayed(int numberOfLaunches);

    void rateUsCancel(int numberOfLaunches);

    void rateUsOk(int numberOfLaunches);

    void RankAchieved(ExperienceLevel newLevel, String awardSource);

    void ConsoleUpdated(String fromVersion, String toVersion);

    /**
     * Success is a boxed Boolean, so implementations must allow for null as well as true and
     * false.
     */
    void SubscriptionActivated(Application app, Boolean isSuccess, String paymentProviderUsed);

    /**
     * otherLabels is varargs, so callers may pass no extra labels at all or any number after the
     * error text.
     */
    void ReportError(String error, String... otherLabels);

    public static enum MissionSelectionSource {
        MISSION_WALL,
        MISSIONS_PAGE
    }

    public static enum RegistrationStep {
        PURCHAGE_PAGE,
        MOVE_TO_3G_DIALOG,
        FORTUMO
    }
}
