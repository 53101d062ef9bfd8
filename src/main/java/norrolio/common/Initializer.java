/*
 * Sets up process-wide crash handling and remote logging: it saves the current default
 * uncaught-exception handler, installs an injected LoggedExceptionHandler in its place, then
 * activates the AndroidRemoteLogger singleton with the given thresholds and an uploader built for
 * the server URL.
 */
package norrolio.common;

import android.app.Application;

import com.dalrodex.utils.MoDi;

import norrolio.common.logger.AndroidRemoteLogger;
import norrolio.common.logger.SSLAcceptAllLogSyncUploader;
import norrolio.common.logger.faults.LoggedExceptionHandler;

public class Initializer {

  /**
   * Holds the default handler that was in place when initRemoteLogger last ran; it stays null
   * before that call, or if no default had been set.
   */
  private static Thread.UncaughtExceptionHandler sDefaultExceptionHandler;

  public static Thread.UncaughtExceptionHandler getDefaultExceptionHandler() {
      return sDefaultExceptionHandler;
  }

  public static void initRemoteLogger(Application app, String serverUrl,
                                      String campaignId, String pubkitVersion, String packageKey, int dumpSizeThresholdBytes, int dumpTimeThresholdMs, int fileSizeLimitBytes, int logEntrySizeLimitBytes, String referrer) {
	    // Register logged exception handler
	    sDefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
	    // The previous handler is saved first so getDefaultExceptionHandler can return it; a
	    // second initRemoteLogger call would save the injected handler instead.
	    Thread.setDefaultUncaughtExceptionHandler(MoDi.getInjector(app).getInstance(LoggedExceptionHandler.class));
	    AndroidRemoteLogger.getInstance().activate(app, campaignId, pubkitVersion, packageKey, dumpSizeThresholdBytes, dumpTimeThresholdMs,
            fileSizeLimitBytes, logEntrySizeLimitBytes, new SSLAcceptAllLogSyncUploader(app, serverUrl), referrer);
    }
}
