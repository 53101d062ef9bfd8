/*
 * Drives a progress view around a user data sync request. The owner supplies the view and the
 * activity through setView and setOwnerActivity, which must come before triggerSync because it
 * dereferences both. triggerSync shows progress, then asks DalrodexSdk for a sync with three
 * callbacks, and each callback closes the progress and logs an analytics event tagged with the
 * current connection type. The lifecycle, orientation and activity-control hooks do nothing here.
 */
package norrolio.gameconsole.controllers.impl;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;

import java.util.Arrays;

import norrolio.common.DalrodexSdk;
import norrolio.common.services.analytics.IAnalytics;
import norrolio.common.services.sync.SyncAdapterProvider;
import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.controllers.UserDataSyncController;
import norrolio.gameconsole.views.IUserDataSyncView;

public class UserDataSyncControllerImpl implements UserDataSyncController {

    /**
     * Application context used for the connection-type lookup and the standalone check; it is
     * final and set only by the injected constructor.
     */
    private final Context mContext;
    /**
     * Handed to the view when progress is displayed; it stays null until setOwnerActivity is
     * called.
     */
    private Activity mParentActivity;
    private IUserDataSyncView mView;
    private IAnalytics mAnalytics;

    @Inject
    public UserDataSyncControllerImpl(Context context, IAnalytics analytics) {
        mContext = context;
        mAnalytics = analytics;
    }

    @Override
    public void onCreate(Bundle bundle) {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void setOwnerActivity(Activity containerActivity) {
        this.mParentActivity = containerActivity;
    }

    @Override
    public void setActivityControlProvider(ActivityControlProvider activityControlProvider) {

    }

    @Override
    public void setView(IUserDataSyncView view) {
        this.mView = view;
    }

    @Override
    public void triggerSync() {

        // The three callbacks differ only in the outcome segment of the analytics path (Success,
        // Failure or Timeout), which is followed by conn= and the connection type rendered through
        // String.valueOf.
        Runnable onSyncCompleted = new Runnable() {

            @Override
            public void run() {
                mView.closeProgress();
                String conn = String.valueOf(AndroidUtils.getConnectionType(mContext));
                mAnalytics.logAnalytics("Sync/Resume/Success/conn=" + conn);
            }
        };

        Runnable onSyncFailed = new Runnable() {

            @Override
            public void run() {
                mView.closeProgress();
                String conn = String.valueOf(AndroidUtils.getConnectionType(mContext));
                mAnalytics.logAnalytics("Sync/Resume/Failure/conn=" + conn);

            }
        };

        Runnable onSyncTimedout = new Runnable() {

            @Override
            public void run() {
                mView.closeProgress();
                String conn = String.valueOf(AndroidUtils.getConnectionType(mContext));
                mAnalytics.logAnalytics("Sync/Resume/Timeout/conn=" + conn);
            }
        };

        // Progress opens before the request is made, so whichever callback fires closes a dialog
        // that is already showing.
        mView.displayProgress(mParentActivity);

        if (Ln.isDebugEnabled()) Ln.d("Syncing upon resume...timeout set to: %d sec", DalrodexSdk.DEFAULT_SYNC_INIT_TIMEOUT_SECONDS);

        // A standalone install syncs only notifications, and otherwise promotions are requested
        // too. The timeout is passed in milliseconds, so a setting of 30 seconds becomes 30000.
        if (!DalrodexSdk.isStandalone(mContext)) {
            DalrodexSdk.requestUserSync(false,
                    Arrays.asList(SyncAdapterProvider.SyncAdapterCategory.Notifications, SyncAdapterProvider.SyncAdapterCategory.Promotions), onSyncCompleted, onSyncFailed,
                    onSyncTimedout, DalrodexSdk.DEFAULT_SYNC_INIT_TIMEOUT_SECONDS * 1000);
        } else {
            DalrodexSdk.requestUserSync(false, Arrays.asList(SyncAdapterProvider.SyncAdapterCategory.Notifications), onSyncCompleted, onSyncFailed, onSyncTimedout,
                    DalrodexSdk.DEFAULT_SYNC_INIT_TIMEOUT_SECONDS * 1000);
        }

    }

    @Override
    public void onOrientationChanged() {
    }
}
