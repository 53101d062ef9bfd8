/*
 * Sync job that downloads notification JSON and hands it to the notifications manager. It is
 * registered under the name "notifications" and is not limited to active users. Both setManager
 * and setUrl must be called before sync, or sync throws IllegalStateException. A sync checks
 * connectivity first, then asks the server whether it has data newer than the manager's stored
 * timestamp. Only in that case does it download, store the JSON and timestamp, and show
 * notifications.
 */
package norrolio.common.services.notifications;

import android.app.Application;
import android.content.Context;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Countdown;
import com.dalrodex.utils.HttpUtils;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.L;

import norrolio.common.services.sync.SyncAdapter;

public class GameNotificationsSyncAdapter implements SyncAdapter {
	private final Context mContext;
	private GameNotificationsManager mManager;
	private String mDownloadUri;

	@Inject
	public GameNotificationsSyncAdapter(Application application) {
		mContext = application;
	}

	@Override
	public String getAdapterName() {
		return "notifications";
	}

	@Override
	public boolean isForActiveUsersOnly() {
		return false;
	}

	public void setManager(GameNotificationsManager manager) {
		mManager = manager;
	}

	public void setUrl(String url) {
		mDownloadUri = url;
	}

	@Override
	public boolean sync(Countdown jobTimeout) {
		// rc stays true when the server has nothing new; it turns false only when there is no
		// connectivity, the download fails, or the manager rejects the JSON.
		boolean rc = true;

		if (mDownloadUri == null) {
			throw (new IllegalStateException("Notifications Download URI MUST NOT BE NULL!!!"));
		}

		if (mManager == null) {
			throw (new IllegalStateException("Notifications Manager MUST NOT BE NULL!!!"));
		}

		if (L.isEnabled()) {
			L.d("Started notifications sync.");
		}

		if (AndroidUtils.isConnected(mContext) == false) {
			if (L.isEnabled()) {
				L.d("Notifications sync failed - no connectivity.");
			}
			rc = false;
		}
		else if (HttpUtils.serverHasFreshData(mDownloadUri, mManager.getJsonTimestamp(), (int) jobTimeout.remaining()) == true) {
			// The freshness check and the download both take whatever remains of the same
			// countdown, so together they share one timeout budget.
			final HttpUtils.HttpDownloadResult<String> result = HttpUtils.downloadDataAsString(mDownloadUri, null, HttpUtils.HttpRequestType.GET, null, null, null, null, (int) jobTimeout.remaining());

			if (result == null) {
				if (L.isEnabled()) {
					L.e("Aborting notifications sync, see errors above.");
				}
				rc = false;
			}
			else {
				// The timestamp is saved only after setJson accepts the data, so rejected data
				// keeps the old timestamp and the next sync downloads again.
				if (mManager.setJson(result.getResult()) == true) {
					mManager.setJsonTimestamp(result.getTimestamp());
					mManager.showNotifications();
				}
				else {
					rc = false;
				}

			}
		}
		else {
			if (L.isEnabled()) {
				L.d("No new notifications data.");
			}
		}

		return (rc);
	}

}
