package norrolio.common;

import android.app.Application;

import com.dalrodex.utils.MoDi;

import norrolio.common.logger.AndroidRemoteLogger;
import norrolio.common.logger.SSLAcceptAllLogSyncUploader;
import norrolio.common.logger.faults.LoggedExceptionHandler;

public class Initializer {

  private static Thread.UncaughtExceptionHandler sDefaultExceptionHandler;

  public static Thread.UncaughtExceptionHandler getDefaultExceptionHandler() {
      return sDefaultExceptionHandler;
  }

  public static void initRemoteLogger(Application app, String serverUrl,
                                      String client_id, String client_secret, String logTag, int maxLogFileSize, int maxLogBackupFiles, int logUploadInterval, int failedLogsMaxCount, String userId) {
	    // Register logged exception handler
	    sDefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
	    Thread.setDefaultUncaughtExceptionHandler(MoDi.getInjector(app).getInstance(LoggedExceptionHandler.class));
	    AndroidRemoteLogger.getInstance().activate(app, client_id, client_secret, logTag, maxLogFileSize, maxLogBackupFiles,
            logUploadInterval, failedLogsMaxCount, new SSLAcceptAllLogSyncUploader(app, serverUrl), userId);
    }
}
