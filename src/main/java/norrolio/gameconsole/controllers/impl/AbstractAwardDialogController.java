/*
 * Base controller for award dialogs. It passes the dialog's back, next and no-more-messages events
 * to an optional close listener, logs an analytics string for each user action, and routes sharing
 * through a Facebook login before handing off to the subclass's specificFacebookPost. onCreate
 * sets the launch-event flag that tags both kinds of analytics with an overlay reference, so it
 * should run before any event is reported. onShareClicked uses the network given to
 * setSocialNetwork, and postToFacebook builds the post parameters for subclasses.
 */
package norrolio.gameconsole.controllers.impl;

import android.content.Context;
import android.os.Bundle;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.L;

import java.util.HashMap;

import norrolio.common.services.analytics.IAnalytics;
import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.controllers.AwardDialogController;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.social.FacebookSocialNetwork;
import norrolio.gameconsole.social.SocialNetworkAsyncResponseListener;
import norrolio.gameconsole.social.SocialNetworkError;
import norrolio.gameconsole.views.AwardDialogView;
import norrolio.gameconsole.views.OverlayManager;

public abstract class AbstractAwardDialogController<TView extends AwardDialogView> implements AwardDialogController<TView>
{
    private final OverlayManager mOverlayManager;
    private final IAwardsManager mAwardsManager;
    
    /**
     * Stays null until setSocialNetwork is called, and onShareClicked calls isLoggedIn on it.
     */
    private FacebookSocialNetwork mSocialNetwork = null;
    /**
     * The dialog label written into every analytics string from both report methods.
     */
    private String mAnalyticsDialogType;
    private IAnalytics mAnalytics;
    private NextButtonClickListener mNextButtonClickListener;
    private OnCloseListenener mOnCloseListener;
    /**
     * Set only in onCreate, and true only when the extras' launch event equals
     * "launchEvent_overlay"; it switches the reference text in both report methods.
     */
    private boolean mIsLaunchEventOverlay;

    /** The type of event we are reporting */
    protected static enum AnalyticsEventType
    {
        /**
         * The constant's name is what appears in the event field, for example "event:Next".
         */
        Display, Next, Share, Close
    }
    
    public AbstractAwardDialogController(
        Context context,
        OverlayManager overlayManager,
        IAwardsManager awardsManager,
        String analyticsDialogType,
        IAnalytics analytics)
    {
        mOverlayManager = overlayManager;
        mAwardsManager = awardsManager;
        mAnalyticsDialogType = analyticsDialogType;
        mAnalytics = analytics;
    }

    @Override
    public void notifyNoMoreMessages()
    {
        // The close listener is optional: back and no-more-messages pass true, while onNextClicked
        // passes false.
        if (mOnCloseListener != null)
        {
            mOnCloseListener.onClose(true);
        }
    }

    @Override
    public void onBackClicked()
    {
        if (mOnCloseListener != null)
        {
            mOnCloseListener.onClose(true);
        }
    }

    @Override
    public void onDestroy()
    {
    }

    @Override
    public void onCreate(Bundle extras)
    {
        // Overlay stats are reset on each creation, before the launch event is read.
        mOverlayManager.resetStats();

        // extras must be non-null. A missing key gives null, which the constant-first equals below
        // treats as not an overlay launch.
        String launchEventValue = extras.getString("norrolio.gameconsole.services.SocialServiceFactory.LAUNCH_EVENT_KEY");
        mIsLaunchEventOverlay = "launchEvent_overlay".equals(launchEventValue); 
    }

    @Override
    public void setActivityControlProvider(ActivityControlProvider activityProvider)
    {
    }

    @Override
    public void onNextClicked()
    {
        // Order is close listener with false, then the Next analytics event, then the optional
        // next listener.
        if (mOnCloseListener != null)
        {
            mOnCloseListener.onClose(false);
        }
        
        reportAnalytics(AnalyticsEventType.Next);
        
        if (mNextButtonClickListener != null)
        {
            mNextButtonClickListener.onClick();
        }
    }

    @Override
    public void onShareClicked()
    {
        reportAnalytics(AnalyticsEventType.Share);

        // Used only when a login is needed; on success the post runs before the "success" login
        // event is logged.
        SocialNetworkAsyncResponseListener loginListener = new SocialNetworkAsyncResponseListener()
        {
            @Override
            public void onError(SocialNetworkError error)
            {
                L.v("FbLogin: The following error occured: %s", error.toString());
                reportFacebookLoginAnalytics("failed");
            }

            @Override
            public void onComplete()
            {
                L.v("FbLogin: Completed");
                specificFacebookPost();
                reportFacebookLoginAnalytics("success");
            }

            @Override
            public void onCancel()
            {
                L.v("FbLogin: Cancelled");
                reportFacebookLoginAnalytics("canceled");
            }
        };

        // When already logged in, the post goes out directly and no login analytics are sent.
        if (!mSocialNetwork.isLoggedIn())
        {
            mSocialNetwork.login(loginListener, false);
        }
        else
        {
            specificFacebookPost();
        }
    }

    protected void postToFacebook(
        final String message,
        final String pictureUrl,
        final String title,
        final String link)
    {
        SocialNetworkAsyncResponseListener postListener = new SocialNetworkAsyncResponseListener()
        {
            @Override
            public void onError(SocialNetworkError error)
            {
                L.e("FbPost: The following error occured: %s", error.toString());
            }

            @Override
            public void onComplete()
            {
                L.e("FbPost: Completed");
            }

            @Override
            public void onCancel()
            {
                L.e("FbPost: Cancelled");
            }
        };

        // Each argument goes under its own key; HashMap accepts null values, so nulls pass through
        // unchanged.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("message", message);
        params.put("picture", pictureUrl);
        params.put("name", title);
        params.put("link", link);

        mSocialNetwork.post(params, postListener, true);    
    }

    /**
     * Runs right after a successful login, or at once if the user was already logged in.
     */
    protected abstract void specificFacebookPost();

    public void setSocialNetwork(FacebookSocialNetwork socialNetwork)
    {
        mSocialNetwork = socialNetwork;
    }

    public void setNextKeyClickListener(NextButtonClickListener listener)
    {
        mNextButtonClickListener = listener;    
    }

    public void setOnCloseListener(OnCloseListenener onCloseListener)
    {
        mOnCloseListener = onCloseListener;  
    }
    
    /**
     * Reports an analytics event.
     * @param type A value from {@link AnalyticsEventType}
     */
    protected void reportAnalytics(AnalyticsEventType type)
    {
        // The reference is "NA" unless the dialog came from the launch-event overlay.
        String ref = "NA";
        if (mIsLaunchEventOverlay)
        {
            ref = "Overlay";
        }
        
        // Only the "dalrodex_coins" balance is reported, under the coins field.
        int badgeCount = mAwardsManager.getCoinBalance("dalrodex_coins");
        int points = mAwardsManager.getExperiencePoints();
        // Example: type "level", Next, not an overlay, 120 xp and 5 coins gives
        // "dialog:level/event:Next/ref:NA/xp:120/coins:5".
        mAnalytics.logAnalytics(AndroidUtils.usFormat("dialog:%s/event:%s/ref:%s/xp:%d/coins:%d", 
                mAnalyticsDialogType, type, ref, points, badgeCount));
    }
    
    protected void reportFacebookLoginAnalytics(String status)
    {
        // Example: dialog type "level" from the overlay with status "success" logs
        // "Facebook/Login/success/ref:Overlay_level", otherwise "ref:level".
        String referee = mIsLaunchEventOverlay   ?   ("Overlay_" + mAnalyticsDialogType)   :   mAnalyticsDialogType;
        
        mAnalytics.logAnalytics(AndroidUtils.usFormat("Facebook/Login/%s/ref:%s",
            status, referee));
    }
}
