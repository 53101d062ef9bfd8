package com.dalrito.sdk;

/**
 * Called once a report, or the worker's queued work, is complete.
 */
public interface ReportCallback {
	/**
	 * ErrorReporter calls this on its worker thread, not the main thread.
	 */
	void onReportComplete();
}
