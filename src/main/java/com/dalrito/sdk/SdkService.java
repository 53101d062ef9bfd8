/*
 * Android service that, on each start command, may hold a wake lock, creates its ErrorReporter
 * worker once, and routes the intent to it as an error code, an event or a plain intent. Failures
 * on that path go to ErrorReportThread, whose completion callback posts message 0 to a Handler so
 * that handleMessage stops the service. Whether the system restarts the service after it is killed
 * depends on the remote maxBatchSize setting.
 */
package com.dalrito.sdk;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import java.util.List;

import com.dalrito.sdk.events.LaunchTask;
import com.dalrito.sdk.storage.Logger;
import com.dalrito.sdk.storage.RecordLog;

public class SdkService extends Service implements Handler.Callback, ReportCallback {
	/**
	 * Reference-counted, so each acquire in onStartCommand is matched by the release in its
	 * finally block.
	 */
	private PowerManager.WakeLock wakeLock = null;
	/**
	 * Created on the first start command and kept for later ones.
	 */
	private ErrorReporter worker = null;
	private Handler handler = null;
	/**
	 * Recomputed on each start; true when the remote startup delay is zero or the WAKE_LOCK
	 * permission is not granted.
	 */
	private boolean wakeLockDenied = false;
	
	/**
	 * Shuts the worker down, then sends the error with the app key and a description of the intent
	 * extras; each step has its own catch, so one failure does not stop the next.
	 */
	private void reportError(Intent intent, Throwable error) {
		try {
			if (worker != null)
				worker.shutdown();
		} catch (Throwable e) {
		}
		
		String key = null;
		try {
			// The key is read only when there is an intent.
			key = intent == null ? null : SdkSettings.readAppKey(this);
		} catch (Throwable e) {
		}
		
		try {
			ErrorReportThread.reportWithCallback(this, this, error, key, SdkBootReceiver.describeExtras(intent.getExtras()));
		} catch (Throwable e) {
		}
	}
	
	/**
	 * Reads the flag that markStarted sets; it stays false until an app-start intent has been
	 * handled.
	 */
	public static boolean hasStarted(Context context) {
		return context.getSharedPreferences("ASC", Context.MODE_PRIVATE).getBoolean("C", false);
	}
	
	private void releaseWakeLock() {
		if (wakeLock != null)
			wakeLock.release();
	}

	private static void markStarted(final Context context) throws SchedulingException {
		// commit writes synchronously and returns false on failure, which becomes a
		// SchedulingException that onStartCommand reports.
		if (!context.getSharedPreferences("ASC", Context.MODE_PRIVATE).edit().putBoolean("C", true).commit())
			throw new SchedulingException();
	}
	
	/**
	 * Finds this process by pid and compares its name with the process declared for SdkService;
	 * returns false when the pid is absent or its name is null.
	 */
	public static boolean isServiceProcess(Context context) {
        final int pid = android.os.Process.myPid();
        final PackageManager pm = context.getPackageManager();
        final List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();

    	for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
            if (processInfo.pid == pid) {
                if (processInfo.processName == null)
                    break;

                ServiceInfo si = null;
    			try {
                    si = pm.getServiceInfo(new ComponentName(context, SdkService.class), 0);
                } catch (PackageManager.NameNotFoundException e) {
                }

                // With no declared process name, any process whose name ends with the fixed suffix
                // counts.
                if (si == null || si.processName == null) {
                    // Fall back to the default service process name suffix
                    final String serviceName = ":adienceservice";
                    if (processInfo.processName.endsWith(serviceName))
                        return true;
                }
                else if (processInfo.processName.equals(si.processName))
                    return true;

                break;
            }
        }

        return false;
    }

    /**
     * Binding is not supported.
     */
    @Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Handles one start request; with START_STICKY the system may call this again with a null
	 * intent, which the routing below skips.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Get wake lock (if possible) for duration of service start
		try {
			RemoteConfig.init(this);
			// A zero startupDelayMs disables the wake lock for this start.
			wakeLockDenied = ((Integer) RemoteConfig.getInstance().startupDelayMs.getValue()).intValue() == 0;
			if (wakeLock == null && !wakeLockDenied) {
				// The permission is checked first, so newWakeLock is never attempted without it.
				wakeLockDenied = getPackageManager().checkPermission("android.permission.WAKE_LOCK", getPackageName()) != PackageManager.PERMISSION_GRANTED;
				if (!wakeLockDenied) {
					wakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, SdkService.class.getSimpleName());
					wakeLock.setReferenceCounted(true);
				}
			}
			if (wakeLock != null)
				wakeLock.acquire();
			
			// Create the worker if none exists
			if (worker == null) {
				// LaunchTask.sendOnce, the handler and the worker are set up together, and handler
				// is created first, so handler is non-null whenever worker is.
				LaunchTask.sendOnce(this);
				handler = new Handler(this);
				worker = new ErrorReporter(this, this, SdkBootReceiver.extractLaunchData(intent));
				worker.launch();
			}
			
			// Note: For sticky restarts, intent can be null here
			if (intent != null) {
				// An alarm error code takes precedence over an event payload, which in turn takes
				// precedence over generic intent handling.
				ErrorCode errorCode = AlarmScheduler.fromIntent(intent);
				if (errorCode != null) {
					worker.handleErrorCode(errorCode, intent.getExtras());
				} else if (intent.hasExtra("ED")) {
					worker.handleEvent(intent.getExtras());
				} else {
					worker.handleIntent(intent);
				}
				
				// Record that the app was started
				if (SdkBootReceiver.isAppStartIntent(intent)) {
					// The flag is committed before the app-start event is sent, so a failed commit
					// throws and skips the event.
					markStarted(this);
					new EventTracker(getApplicationContext()).sendEvent("__APP_STARTED__");
				}
			}

		} catch (RuntimeException error) {
			// Runtime exceptions, errors and SchedulingException are all reported instead of
			// crashing the service.
			reportError(intent, error);
		} catch (Error error) {
			reportError(intent, error);
		} catch (SchedulingException error) {
			reportError(intent, error);
		} finally {
			// Released on every path, balancing the acquire above.
			releaseWakeLock();
		}
		
		final RemoteConfig config = RemoteConfig.getInstance();
		// A nonzero maxBatchSize means the service is not restarted after its process is killed;
		// otherwise it asks to be restarted.
		if (config != null && ((Integer) config.maxBatchSize.getValue()).intValue() != 0) {
			Logger.info(52, 426);
			return START_NOT_STICKY;
		}

		Logger.info(52, 427);
		return START_STICKY;
	}

	/**
	 * Posts to the handler, so stopSelf runs on the thread that created the handler in
	 * onStartCommand; before the worker exists there is no handler and nothing happens.
	 */
	@Override
	public void onReportComplete() {
		if (handler != null)
			handler.sendEmptyMessage(0);
	}

	@Override
	public boolean handleMessage(Message message) {
		// Message 0 stops the service and any other code is only logged; returning true marks each
		// message as handled.
		switch (message.what) {
			case 0:
				stopSelf();
				break;
				
			default:
				RecordLog.log(52, 53, new Object[] { message.what });
				break;
		}
		return true;
	}

}
