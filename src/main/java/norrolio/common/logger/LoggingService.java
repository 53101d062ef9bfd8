package norrolio.common.logger;

import android.app.IntentService;
import android.content.Intent;

import com.dalrodex.utils.L;

import norrolio.common.MonitoredWakeLock;

/**
 * Runs remote log uploads on a worker thread and holds a wake lock while each intent is handled.
 */
public class LoggingService extends IntentService {
	/**
	 * A name of an action that can be used to start this service.
	 */
	public static final String			LOGGER_SERVICE_ACTION	  = "com.norrolio.gameconsole.logger.START_LOGGER_SERVICE";
	public static final String			LOG_FILE_NAME_BUNDLED_EXTRA_KEY  = "shippable.log.filename";

	/**
	 * Name of the worker thread.
	 */
	private static final String			WORKER_THREAD_NAME	  = "LoggingServiceWorkerThread";
	
	public static final String			WAKELOCK_NAME	  = "norrolio.common.logger.LoggingService.WakeLock";

	private MonitoredWakeLock			mWakeLock			     = null;

	/**
	 * Default constructor - tells IntentService the name of the worker thread
	 */
	public LoggingService() {
		super(WORKER_THREAD_NAME);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		try {
			L.d("LoggingService - Starting.");
			
			final AndroidRemoteLogger remoteLogger = AndroidRemoteLogger.getInstance();

			remoteLogger.upload();
		} finally {
			// Release runs even if the upload throws, so the device is not kept awake.
			mWakeLock.release();
		}
	}

	@Override
	public void onStart(final Intent intent, final int startId) {
		if (mWakeLock == null) {
			mWakeLock = new MonitoredWakeLock(this, WAKELOCK_NAME);
			// A non-counted lock lets one release free it even after several starts.
			mWakeLock.setReferenceCounted(false);
		}
		// The lock is taken in onStart, before the intent is queued, so the device stays awake
		// until onHandleIntent runs.
		mWakeLock.acquire();

		super.onStart(intent, startId);
	}
}
