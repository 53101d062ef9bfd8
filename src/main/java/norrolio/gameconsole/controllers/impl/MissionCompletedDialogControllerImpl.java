/*
 * Fills and manages the mission-completed award dialog. setDialogContent looks up the mission
 * named in the message and shows its icon, its coins split into base and bonus, its description,
 * subtitle and XP. Like the level-up dialog, it logs Display only for a new message object,
 * re-applies the stored message on rotation, and registers with the view on resume and unregisters
 * on pause. The Facebook post uses the stored mission to find its game and share a generic badge
 * with a store link.
 */
package norrolio.gameconsole.controllers.impl;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.L;
import com.dalrodex.utils.Ln;

import java.io.IOException;

import norrolio.common.services.analytics.IAnalytics;
import norrolio.gameconsole.common.ByteArrayImageDataProvider;
import norrolio.gameconsole.controllers.MissionCompletedDialogController;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.models.messages.MissionCompletedMessage;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.ImageCache;
import norrolio.gameconsole.views.MissionCompletedDialogView;
import norrolio.gameconsole.views.OverlayManager;

public class MissionCompletedDialogControllerImpl extends AbstractAwardDialogController<MissionCompletedDialogView> implements MissionCompletedDialogController {

    private static final String ANALYTICS_DIALOG_TYPE = "Mission_completed";

    private MissionCompletedDialogView mView;
    /**
     * Set on each setDialogContent and later read by specificFacebookPost, so content must be set
     * before posting.
     */
    private Mission mCurrentMission;
    private MissionCompletedMessage mCurrentMessage;

    private final Context mContext;
    private final IAwardsManager mAwardsManager;
    private final ImageCache mImageCache;
    private final IAppRepository mAppRepository;

    @Inject
    public MissionCompletedDialogControllerImpl(final Context context,
                                       OverlayManager overlayManager,
                                       IAwardsManager awardsManager, ImageCache imageCache,
                                       IAppRepository appRepository, IAnalytics analytics) {
        super(context, overlayManager, awardsManager, ANALYTICS_DIALOG_TYPE, analytics);
        mContext = context;
        mAwardsManager = awardsManager;
        mImageCache = imageCache;
        mAppRepository = appRepository;
    }

    private void reportError(String message) {
        Ln.e(AndroidUtils.usFormat("MissionCompletedError %s", message));
    }

    @Override
    public void onOrientationChanged() {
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
    public void setDialogContent(MissionCompletedMessage message) {
        // Reference comparison: rotation passes the stored object back in and so logs no extra
        // Display event.
        if (mCurrentMessage != message) {
            reportAnalytics(AnalyticsEventType.Display);
        }
        mCurrentMessage = message;
        mCurrentMission = mAwardsManager.getMission(message.MissionId);

        // When the icon bytes are null an error is logged; when they decode to null the view's
        // icon is simply left as it was.
        byte[] iconData = mAwardsManager.getMissionIcon(mCurrentMission);
        if (iconData != null) {
            Bitmap icon = mImageCache.decodeSync(new ByteArrayImageDataProvider(iconData));
            if (icon != null)
                mView.setIcon(icon);
        } else {
            reportError(AndroidUtils.usFormat("Mission icon of mission %s is null!", mCurrentMission.toString()));
        }

        // The total is rounded up after applying the bonus percentage as a float: 10 coins with
        // BonusPercent 25 gives ceil(10 * 1.25) = ceil(12.5) = 13.
        int totalAwardCoins = (int)Math.ceil(mCurrentMission.getCoins() * (1 + message.BonusPercent / 100f));
        // Continuing the example, the bonus is 13 - 10 = 3, and the view receives 10, 3 and 25.
        int bonusCoins = totalAwardCoins - mCurrentMission.getCoins();
        mView.setCoins(mCurrentMission.getCoins(), bonusCoins, mCurrentMessage.BonusPercent);
        mView.setDescription(mCurrentMission.getAwardDialogDescription());
        mView.setSubTitle(mCurrentMission.getAwardDialogSubtitle());
        mView.setXp(mCurrentMission.getXp());
    }

    @Override
    public void setView(MissionCompletedDialogView view) {
        mView = view;
    }

    @Override
    protected void specificFacebookPost() {
        String missionName = mCurrentMission.getTitle();
        String gameId = mCurrentMission.getGameId();
        Application app;
        try {
            // On IOException the share is abandoned after logging, and nothing is posted.
            app = mAppRepository.getByExternalId(gameId);
        } catch (IOException e) {
            L.e(e, "MissionCompleted Game %s not found :/", gameId);
            return;
        }
        Resources resources = mContext.getResources();

        String gameName = app.getName();
        String gameMarketUrl = AndroidUtils.usFormat(AndroidUtils.getMarketUrl(mContext, app.getPackage(), "award_dialog"));
        // Every mission shares the same generic badge icon URL rather than its own icon.
        String iconUrl = mContext.getResources().getString(R.string.GenericBadgeIconUrl);

        String titleText = AndroidUtils.usFormat(resources.getString(R.string.social_share_mission_completed), missionName, gameName);
        // The game name serves as the caption, beside a title built from mission and game names.
        postToFacebook(titleText, iconUrl, gameName, gameMarketUrl);
    }
}
