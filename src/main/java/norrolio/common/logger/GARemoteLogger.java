/*
 * Forwards log events and activity start and stop reports to Google Analytics through one tracker
 * per instance. The constructor's order matters: the shared analytics object is configured and
 * told to send any locally queued hits before the tracker is created. The tracker then gets the
 * referrer, advertising-id collection, automatic activity tracking and, when the config asks for
 * it, an uncaught-exception reporter. The sendEvent overloads all end in the four-argument form,
 * which checks its arguments and builds the hit.
 */
package norrolio.common.logger;

import android.app.Activity;
import android.app.Application;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.norrolio.logger.IOutsideRemoteLogger;
import com.dalrodex.playscapeapp.DalrodexConfig;
import com.dalrodex.utils.L;

/**
 * Google Analytics backend for remote logging. The constructor configures the shared
 * GoogleAnalytics instance and one tracker from DalrodexConfig.
 */
public class GARemoteLogger implements IOutsideRemoteLogger {
	/**
	 * Category used by the one-argument sendEvent, so plain string events are grouped under one
	 * name.
	 */
	private static final String	CATEGORY	= "DalrodexLog";

	private GoogleAnalytics 	mAnalytics;
	private Tracker 	mGATracker;

	public GARemoteLogger(Application context, String referrer) {
		L.v("-----Initializing GARemoteLogger -----");
		DalrodexConfig dalrodexConfig = DalrodexConfig.getInstance();
		// gets the singleton analytics object
		L.v("-----Initializing GARemoteLogger GoogleAnalytics.getInstance-----");
		mAnalytics = GoogleAnalytics.getInstance(context);
		L.v("-----Initializing GARemoteLogger enableAutoActivityReports-----");
		mAnalytics.enableAutoActivityReports(context);
		L.v("-----Initializing GARemoteLogger setLocalDispatchPeriod-----");
		// Set the dispatch period
		mAnalytics.setLocalDispatchPeriod(dalrodexConfig.getGADispatchPeriod());
		L.v("-----Initializing GARemoteLogger dispatchLocalHits-----");
		mAnalytics.dispatchLocalHits();
		
		L.v("-----Initializing GARemoteLogger newTracker-----");
		// creates the global tracker
		mGATracker = mAnalytics.newTracker(dalrodexConfig.getGATrackingId());
		L.v("-----Initializing GARemoteLogger enableAdvertisingIdCollection-----");
		// A null referrer leaves the tracker's referrer unset.
		if (referrer!=null){
			mGATracker.setReferrer(referrer);
		}

		L.v("-----Initializing GARemoteLogger enableAutoActivityTracking-----");
		mGATracker.enableAdvertisingIdCollection(true);
		L.v("-----Initializing GARemoteLogger enableAutoActivityTracking-----");
		mGATracker.enableAutoActivityTracking(dalrodexConfig.getGAAutoActivityTracking());
		L.v("-----Initializing GARemoteLogger getGAReportUncaughtExceptions-----");
		if (dalrodexConfig.getGAReportUncaughtExceptions()) {
			// ExceptionReporter reports the crash to the tracker and then passes it to the
			// previous default handler, so the existing crash handling still runs.
			Thread.UncaughtExceptionHandler myHandler = new ExceptionReporter(mGATracker,Thread.getDefaultUncaughtExceptionHandler(),context);
			Thread.setDefaultUncaughtExceptionHandler(myHandler);
		}
	}
	
	@Override
	public void sendEvent(String event) {
		// The event string becomes the action, with no label and a value of 0.
		sendEvent(CATEGORY, event, null);
	}

	public final void sendEvent(final String category, final String action, final String label) {
		sendEvent(category, action, label, 0L);
	}

	/**
	 * Sends Event informations with the inputed value.
	 * If you want to ignore the value you should call the above method
	 */
	public final void sendEvent(final String category, final String action, final String label, final long value) {
		L.d("GARemoteLogger::%s %s=%s %s=%s %s=%s", "sendEvent", "category", category, "action", action, "label", label);
		// A null category or action throws before any hit is built; a null label only leaves the
		// label out.
		if (category == null)
			throw new NullPointerException("category == null");
		if (action == null)
			throw new NullPointerException("action == null");
		final HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();

		eventBuilder.setCategory(category);
		eventBuilder.setAction(action);
		// The value is always set, so the three-argument overload sends 0.
		eventBuilder.setValue(value);

		if (label != null)
			eventBuilder.setLabel(label);

		mGATracker.send(eventBuilder.build());
	}

	@Override
	public void setDebug(boolean debug) {
		// In dry-run mode hits are built but not sent, so passing true keeps debug events out of
		// reports.
		mAnalytics.setDryRun(debug);
	}
	
	@Override
	public void setReferrer(String referrer) {
		mGATracker.setReferrer(referrer);
	}
	
	@Override
	public void startActivity(Activity activity) {
		L.d("GARemoteLogger::%s", "startActivity");
		mAnalytics.reportActivityStart(activity);
	}
	
	@Override
	public void stopActivity(Activity activity) {
		L.d("GARemoteLogger::%s", "stopActivity");
		mAnalytics.reportActivityStop(activity);
	}
}
