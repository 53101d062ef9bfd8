/*
 * Fills and manages the level-up award dialog. setDialogContent takes a LevelUpMessage, finds the
 * ExperienceLevel whose rank equals the new level, and pushes its icon, number, name and bonus
 * percentage to the view. It logs a Display event only when a different message object arrives.
 * Rotation re-applies the stored message, and the Facebook post reuses the mission stored by
 * setDialogContent to look up the game, so that method must run before a post.
 */
package norrolio.gameconsole.controllers.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.L;
import com.dalrodex.utils.Ln;

import java.io.IOException;

import norrolio.common.services.analytics.IAnalytics;
import norrolio.gameconsole.common.ByteArrayImageDataProvider;
import norrolio.gameconsole.controllers.LevelUpDialogController;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.ExperienceLevel;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.models.messages.LevelUpMessage;
import norrolio.gameconsole.core.repositories.AppRepository;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.ImageCache;
import norrolio.gameconsole.views.LevelUpDialogView;
import norrolio.gameconsole.views.OverlayManager;

public class LevelUpDialogControllerImpl extends AbstractAwardDialogController<LevelUpDialogView> implements LevelUpDialogController {

    private static final String ANALYTICS_DIALOG_TYPE = "Level_up";

    private LevelUpDialogView mView;

    /**
     * Set from the message's triggering mission id; specificFacebookPost reads its game id, so it
     * must be filled first.
     */
    private Mission mMissionThatTriggeredLevelup;
    private LevelUpMessage mCurrentMessage;

    private final Context mContext;
    private final IAwardsManager mAwardsManager;
    private final ImageCache mImageCache;
    private final AppRepository mAppRepository;

    @Inject
    public LevelUpDialogControllerImpl(final Context context,
                                       OverlayManager overlayManager,
                                       IAwardsManager awardsManager, ImageCache imageCache,
                                       AppRepository appRepository, IAnalytics analytics) {
        super(context, overlayManager, awardsManager, ANALYTICS_DIALOG_TYPE, analytics);
        mContext = context;
        mAwardsManager = awardsManager;
        mImageCache = imageCache;
        mAppRepository = appRepository;
    }

    private void reportError(String message) {
        Ln.e(AndroidUtils.usFormat("LevelUpDialogError %s", message));
    }

    @Override
    public void onOrientationChanged() {
        // Re-applies the same message object, so the reference check in setDialogContent skips a
        // second Display event.
        if (mCurrentMessage != null)
            setDialogContent(mCurrentMessage);
    }

    @Override
    public void onPause() {
        mView.removeListener(this);
    }

    @Override
    public void onResume() {
        mView.addListener(this);
    }

    @Override
    public void setDialogContent(LevelUpMessage message) {
        // This compares references, not contents: a new message with equal fields still counts as
        // a new display.
        if (message != mCurrentMessage) {
            reportAnalytics(AnalyticsEventType.Display);
        }
        mCurrentMessage = message;
        mMissionThatTriggeredLevelup = mAwardsManager.getMission(message.MissionIdThatTriggeredLevelUp);

        ExperienceLevel currentExperienceLevel = null;
        // Linear search over all levels for the first rank equal to ToLevel; if none matches, the
        // view is left unchanged and only an error is logged.
        for (ExperienceLevel experienceLevel : mAwardsManager.getAllLevels())
            if (mCurrentMessage.ToLevel == experienceLevel.getRank()) {
                currentExperienceLevel = experienceLevel;
                break;
            }

        if (currentExperienceLevel != null) {
            byte[] iconData = mAwardsManager.getExperienceLevelIcon(currentExperienceLevel);
            if (iconData != null) {
                // The icon bytes are decoded synchronously on the calling thread before being
                // handed to the view.
                Bitmap icon = mImageCache.decodeSync(new ByteArrayImageDataProvider(iconData));
                mView.setLevelIcon(icon);
            } else {
                // A missing icon is logged, but the level number, name and bonus are still set
                // below.
                reportError(AndroidUtils.usFormat("No icon file for level %d was found!", mCurrentMessage.ToLevel));
            }

            mView.setLevel(mCurrentMessage.ToLevel);
            mView.setLevelName(currentExperienceLevel.getName());
            // The message's new bonus percentage is what the view shows as bonus coins.
            mView.setBonusCoins(mCurrentMessage.NewBonusPercent);
        } else {
            // This should actually never happen
            reportError("currentExperienceLevel is null!");
        }

    }

    @Override
    public void setView(LevelUpDialogView view) {
        mView = view;
    }

    @Override
    protected void specificFacebookPost() {
        String gameId = mMissionThatTriggeredLevelup.getGameId();
        Application app;
        try {
            // The game is looked up by the triggering mission's game id; on IOException the post
            // is abandoned after logging.
            app = mAppRepository.getByExternalId(gameId);
        } catch (IOException e) {
            L.e(e, "LevelUp Game %s not found :/", gameId);
            return;
        }

        String gameName = app.getName();
        int level = mCurrentMessage.ToLevel;
        // Builds the store link for the game's package, passing "award_dialog" to getMarketUrl.
        String gameMarketUrl = AndroidUtils.usFormat(AndroidUtils.getMarketUrl(mContext, app.getPackage(), "award_dialog"));
        // The share icon URL comes from a string resource formatted with the new level number.
        String iconUrl = AndroidUtils.usFormat(mContext.getString(R.string.LevelUpIconUrl), level);

        String titleText = AndroidUtils.usFormat(mContext.getString(R.string.social_share_levelup), level, gameName);
        String captionText = String.format(mContext.getString(R.string.social_share_play_game), gameName);
        // Title names the level and game, the caption invites playing the game, and the link
        // points to its store page.
        postToFacebook(titleText, iconUrl, captionText, gameMarketUrl);
    }
}
