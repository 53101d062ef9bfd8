/*
 * Stand-in for Google Play services' com.google.android.gms.analytics.ExceptionReporter: an
 * uncaught-exception handler that sends a fatal exception hit through its tracker, then hands the
 * exception on to the handler it wraps.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Tracker mTracker;
    private final Thread.UncaughtExceptionHandler mOriginalHandler;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler originalHandler, Context context) {
        mTracker = tracker;
        mOriginalHandler = originalHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Map<String, String> hit = new HashMap<String, String>();
        hit.put("type", "exception");
        hit.put("description", throwable + " (thread " + thread.getName() + ")");
        hit.put("fatal", "1");
        mTracker.send(hit);
        if (mOriginalHandler != null) {
            mOriginalHandler.uncaughtException(thread, throwable);
        }
    }
}
