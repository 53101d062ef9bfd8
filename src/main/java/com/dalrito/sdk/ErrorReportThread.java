package com.dalrito.sdk;

import android.content.Context;
import android.provider.Settings;

import com.dalrito.sdk.storage.DeviceUtils;

/**
 * This class manages the asynchronous sending of error reports.  This class
 * performs the sending in a separate thread and then notifies a given
 * callback.
 */
public class ErrorReportThread extends Thread {
	
	private final ReportCallback callback;
	private final Context context;
	private final Throwable throwable;
	private final String tag;
	private final String message;
	
	/**
	 * Constructs an error reporter.
	 * @param reportCallback a callback that will be called after the error
	 * reporting, or null
	 * @param aContext a Context
	 * @param e the Throwable to report
	 * @param aTag a tag associated with the error
	 * @param aMessage a message associated with the error
	 */
	private ErrorReportThread(ReportCallback reportCallback, Context aContext,
			Throwable e, String aTag, String aMessage) {
		callback = reportCallback;
		context = aContext;
		throwable = e;
		tag = aTag;
		message = aMessage;
	}
	
	/**
	 * Asynchronously sends an error report.
	 * @param aContext a Context
	 * @param e the Throwable to report
	 * @param aTag a tag associated with the error
	 * @param aMessage a message associated with the error
	 */
	public static void report(Context aContext, Throwable e, String aTag,
			String aMessage) {
		reportWithCallback(null, aContext, e, aTag, aMessage);
	}
	
	/**
	 * Asynchronously sends an error report.  The callback is called when the
	 * report has been sent.
	 * @param callback a callback to call after the error reporting, or null.
	 * Note: this runs on a non-UI thread so care must be taken if interacting
	 * with UI elements.
	 * @param aContext a Context
	 * @param e the Throwable to report
	 * @param aTag a tag associated with the error
	 * @param aMessage a message associated with the error
	 */
	public static void reportWithCallback(ReportCallback callback,
			Context aContext, Throwable e, String aTag, String aMessage) {
		ErrorReportThread t = new ErrorReportThread(callback, aContext, e, aTag,
				aMessage);
		t.start();
	}
	
	/** {@inheritDoc} */
	@Override
	public void run() {
		// Runs on this worker thread, so the advertising-info lookup is kept off the caller's
		// thread.
		String aId = DeviceUtils.getAdvertisingInfo(context).getId();
		String aidDep;
		// The two identifiers are exclusive: aidDep stays null whenever an advertising ID was
		// found.
		if (aId != null) {
			aidDep = null;
		} else {
			// Fall back to the Android ID when no advertising ID is available
			try {
				aidDep = Settings.Secure.getString(context.getContentResolver(),
						Settings.Secure.ANDROID_ID);
			} catch (Throwable t) {
				// Any failure reading the Android ID is swallowed so the report is still sent
				// without either identifier.
				aidDep = null;
			}
		}
		ErrorReporter.send(context, throwable, aId, aidDep, message, tag);
		// The callback is optional; when given, it runs on this worker thread after send returns,
		// not on the UI thread.
		if (callback != null) {
			callback.onReportComplete();
		}
	}
}
