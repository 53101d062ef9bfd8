/*
 * Runs a screen that sends the user to the market page of an app, in one of two modes picked from
 * the bundle's package name. If it names another package, the app is resolved and its market page
 * is offered, closing the screen when lookup fails. If it names this app's own package, the screen
 * is a "rate us" prompt. onOk opens the market and records the click, and onDestroy reports accept
 * or cancel analytics for whichever mode applied. An ActivityControlProvider must be set before
 * onCreate, onOk or onCancel.
 */
package norrolio.gameconsole.controllers.impl;

import android.content.Context;
import android.os.Bundle;

import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;

import java.io.IOException;

import norrolio.common.mvc.BaseController;
import norrolio.common.mvc.INavigationManager;
import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.controllers.IController;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.views.IRedirectToMarketView;

public class RedirectToMarketViewControllerImpl extends BaseController
        implements IController<IRedirectToMarketView>, IRedirectToMarketView.Listener {

    public static final String PACKAGE_NAME =
            "norrolio.gameconsole.controllers.impl.RedirectToMarketViewControllerImpl.PACKAGE_NANE";
    private IRedirectToMarketView mView;
    private final IAppManager mAppManager;
    private Application mApp = null;
    private ActivityControlProvider mActivity;
    private final IAnalyticsManager mAnalytics;
    private final Context mContext;
    private final IAwardsManager mAwardsManager;


    // Mainly relevant for dealing directly with rating our App.
    private boolean mOnClicked = false;
    /**
     * Sent with each rate-us analytics event; it stays -1 unless setRateLevel runs before those
     * events.
     */
    private int mRateLevel = -1;

    @Inject
    public RedirectToMarketViewControllerImpl(final IAppManager appManager,
                                              final IAnalyticsManager analytics,
                                              final INavigationManager navigation,
                                              final IAwardsManager awardsManager,
                                              final Context context) {
        super(navigation);
        mAppManager = appManager;
        mAnalytics = analytics;
        mContext = context;
        mAwardsManager = awardsManager;
    }

    @Override
    public void onCancel() {
        // Cancel only closes the screen; the cancel analytics are sent later from onDestroy
        // because mOnClicked is still false.
        mActivity.closeActivity();
    }

    @Override
    public void onCreate(final Bundle bundle) {
        String appPackage = bundle.getString(PACKAGE_NAME);
        // A package name other than this app's own selects the redirect mode; an equal one selects
        // the rate-us mode, where mApp stays null.
        if (!mContext.getPackageName().equals(appPackage)){
            try {
                mApp = mAppManager.getLocalRepository().getByPackage(appPackage);
            } catch (IOException e) {
                Ln.e(e, "Unable to find application");
                mActivity.closeActivity();
            }
            if (mApp == null) {
                mActivity.closeActivity();
            }
        } else {
            mAnalytics.rateUsDisplayed(mRateLevel);
        }
    }

    @Override
    public void onDestroy() {
        // Reports on teardown, so a single event records whether the user pressed OK before the
        // screen closed.
        if (mApp != null) {
            if (mOnClicked) {
                mAnalytics.redirectMarketOk(mApp);
                mAnalytics.GameDownloadStart(mApp);
            } else {
                mAnalytics.redirectMarketCancel(mApp);
            }
        }
        // When mApp is null, as in rate-us mode, an OK marks the app rated with the awards manager
        // and reports rateUsOk.
        if (mApp == null) {
            if (mOnClicked) {
                mAwardsManager.appRated();
                mAnalytics.rateUsOk(mRateLevel);
            } else {
                mAnalytics.rateUsCancel(mRateLevel);
            }
        }
    }

    @Override
    public void onOk() {
        if (mApp != null) {
            // With a resolved app its package is opened in the market, otherwise this app's own
            // package is opened for rating.
            getNavigation().displayPackageInMarket(mApp.getPackage());
        } else {
            getNavigation().displayPackageInMarket(mContext.getPackageName());
        }
        // The flag is set before closing because onDestroy reads it to choose between the OK and
        // cancel analytics.
        mOnClicked = true;
        mActivity.closeActivity();
    }

    @Override
    public void onOrientationChanged() {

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
    public void setActivityControlProvider(final ActivityControlProvider activityControlProvider) {
        mActivity = activityControlProvider;
    }

    /**
     * Must be called before onCreate for the displayed event to carry the level, since onCreate
     * reports it immediately in rate-us mode.
     */
    public void setRateLevel(int level) {
        mRateLevel = level;
    }

    @Override
    public void setView(IRedirectToMarketView view) {
        mView = view;
    }
}
