/*
 * Forwards app-state and purchase events to the AppEventsLogger class when it is on the classpath,
 * reaching it only through reflection so the app runs without it. initAppEventsLogger must run
 * first to create the shared logger in appEventLogger, and logEvent returns early until it has.
 * Event and parameter names are looked up by field name in AppEventsConstants, so the string
 * constants here are field names, not the values sent. Each checked reflection failure is logged
 * at debug level and swallowed, so these methods do not throw checked exceptions.
 */
package com.dalrodex.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalrodex.iap_utils.Transaction;
import com.dalrodex.utils.L;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FacebookWrapper {
	private static final String TAG = FacebookWrapper.class.getSimpleName();

	/**
	 * Each value equals the name of a static field in AppEventsConstants; getEventName resolves it
	 * to that field's value at call time.
	 */
	public static final String EVENT_NAME_INITIATED_CHECKOUT = "EVENT_NAME_INITIATED_CHECKOUT";
	public static final String EVENT_NAME_PURCHASED = "EVENT_NAME_PURCHASED";

	
	/**
	 * Field names in AppEventsConstants, which getBundleForFBTracking reads to get the actual
	 * bundle keys.
	 */
	private static final String EVENT_PARAM_CURRENCY = "EVENT_PARAM_CURRENCY";
	private static final String EVENT_PARAM_CONTENT_TYPE = "EVENT_PARAM_CONTENT_TYPE";
	private static final String EVENT_PARAM_CONTENT_ID = "EVENT_PARAM_CONTENT_ID";
	private static final String EVENT_PARAM_NUM_ITEMS = "EVENT_PARAM_NUM_ITEMS";

	private static final String APP_EVENTS_LOGGER_CLASS_NAME = "com.facebook.AppEventsLogger";
	private static final String APP_EVENTS_CONSTANTS_CLASS_NAME = "com.facebook.AppEventsConstants";
	/**
	 * Set only by initAppEventsLogger. It stays null if the class or its newLogger factory cannot
	 * be reached.
	 */
	private static Object appEventLogger;

	public static void initAppEventsLogger(Context ctx) {
		try {
			Class<?> theClass = Class.forName(APP_EVENTS_LOGGER_CLASS_NAME);
			try {
				Method logger = theClass.getMethod("newLogger", Context.class);
				// newLogger is invoked as a static method, so the target object is null.
				appEventLogger = logger.invoke(null, ctx);
			} catch (NoSuchMethodException e) {
				L.d("%s Unable to instansiate %s", e.getClass().getSimpleName(), APP_EVENTS_LOGGER_CLASS_NAME);
			} catch (InvocationTargetException e) {
				L.d("%s Unable to instansiate %s", e.getClass().getSimpleName(), APP_EVENTS_LOGGER_CLASS_NAME);
			} catch (IllegalAccessException e) {
				L.d("%s Unable to instansiate %s", e.getClass().getSimpleName(), APP_EVENTS_LOGGER_CLASS_NAME);
			}
		} catch (ClassNotFoundException e) {
			L.d("%s Unable to instansiate %s", e.getClass().getSimpleName(), APP_EVENTS_LOGGER_CLASS_NAME);
		}
	}

	private static final String ACTIVATE_METHOD_NAME = "activateApp";
	private static final String DEACTIVATE_METHOD_NAME = "deactivateApp";
	private static final String LOG_EVENT_METHOD_NAME = "logEvent";

	public static void activateApp(Activity act) {
		toogleAppState(act, ACTIVATE_METHOD_NAME);
	}

	public static void deactivateApp(Activity act) {
		toogleAppState(act, DEACTIVATE_METHOD_NAME);
	}

	/**
	 * Unlike logEvent, this does not use appEventLogger. It builds a fresh instance through the
	 * no-argument constructor and calls the named one-argument method, such as "activateApp", with
	 * the activity. If that constructor is missing or not accessible, the failure is logged and
	 * nothing is called.
	 */
	public static void toogleAppState(Activity act, String methodName) {
		try {
			Class<?> theClass = Class.forName(APP_EVENTS_LOGGER_CLASS_NAME);
			try {
				Object instance = theClass.newInstance();
				try {
					Method logger = theClass.getMethod(methodName, Activity.class);
					try {
						logger.invoke(instance, act);
					} catch (IllegalArgumentException e) {
						L.d("%s Unable to instansiate %s", e.getClass().getSimpleName(), APP_EVENTS_LOGGER_CLASS_NAME);
					} catch (InvocationTargetException e) {
						L.d("%s Unable to instansiate %s", e.getClass().getSimpleName(), APP_EVENTS_LOGGER_CLASS_NAME);
					}
				} catch (NoSuchMethodException e) {
					L.d("%s Unable to instansiate %s", e.getClass().getSimpleName(), APP_EVENTS_LOGGER_CLASS_NAME);
				}
			} catch (InstantiationException e) {
				L.d("%s Unable to instansiate %s", e.getClass().getSimpleName(), APP_EVENTS_LOGGER_CLASS_NAME);
			} catch (IllegalAccessException e) {
				L.d("%s Unable to instansiate %s", e.getClass().getSimpleName(), APP_EVENTS_LOGGER_CLASS_NAME);
			}
		} catch (ClassNotFoundException e) {
			L.d("%s Unable to instansiate %s", e.getClass().getSimpleName(), APP_EVENTS_LOGGER_CLASS_NAME);
		}
	}

	public static void logEvent(String fbEvent, Transaction t) {
		if (appEventLogger == null) {
			L.e("%s unable to log event %s", TAG, fbEvent);
			return;
		}
		try {
			Class<?> theClass = Class.forName(APP_EVENTS_LOGGER_CLASS_NAME);
			try {
				// getMethod needs the exact declared parameter types, so the second parameter must
				// be the boxed Double, not double.
				Method m = theClass.getMethod(LOG_EVENT_METHOD_NAME, new Class<?>[] {
						String.class, Double.class, Bundle.class
				});

				try {
					String event = getEventName(fbEvent);
					// If getEventName could not resolve the field, the event is not logged.
					if (!TextUtils.isEmpty(event))
						m.invoke(appEventLogger, event, t.getPrice(), getBundleForFBTracking(t));
				} catch (IllegalArgumentException e) {
					L.d("%s Unable to instansiate %s", e.getClass().getSimpleName(), APP_EVENTS_LOGGER_CLASS_NAME);
				} catch (InvocationTargetException e) {
					L.d("%s Unable to instansiate %s", e.getClass().getSimpleName(), APP_EVENTS_LOGGER_CLASS_NAME);
				} catch (IllegalAccessException e) {
					L.d("%s Unable to instansiate %s", e.getClass().getSimpleName(), APP_EVENTS_LOGGER_CLASS_NAME);
				}
			} catch (NoSuchMethodException e) {
				L.d("%s Unable to instansiate %s", e.getClass().getSimpleName(), APP_EVENTS_LOGGER_CLASS_NAME);
			}
		} catch (ClassNotFoundException e) {
			L.d("%s Unable to instansiate %s", e.getClass().getSimpleName(), APP_EVENTS_LOGGER_CLASS_NAME);
		}
	}

	/**
	 * Builds the parameters for one purchase: item count fixed at "1", content type from
	 * getLogInfo, content id from the product id, and the currency. Each key is the value of a
	 * static field, read with get(null). Any lookup failure discards the whole bundle and returns
	 * null, even after some entries were put. logEvent then passes that null on.
	 */
	private static Bundle getBundleForFBTracking(Transaction t) {
		Bundle b = new Bundle();
		try {
			Class<?> theClass = Class.forName(APP_EVENTS_CONSTANTS_CLASS_NAME);
			try {
				// read the constant values, not the field declarations
				b.putString((String) theClass.getField(EVENT_PARAM_NUM_ITEMS).get(null), "1");
				b.putString((String) theClass.getField(EVENT_PARAM_CONTENT_TYPE).get(null), t.getLogInfo());
				b.putString((String) theClass.getField(EVENT_PARAM_CONTENT_ID).get(null), t.getProductId());
				b.putString((String) theClass.getField(EVENT_PARAM_CURRENCY).get(null), t.getCurrency());
			} catch (NoSuchFieldException e) {
				L.d("%s Unable to instansiate %s", e.getClass().getSimpleName(), APP_EVENTS_CONSTANTS_CLASS_NAME);
				b = null;
			} catch (IllegalAccessException e) {
				L.d("%s Unable to instansiate %s", e.getClass().getSimpleName(), APP_EVENTS_CONSTANTS_CLASS_NAME);
				b = null;
			}
		} catch (ClassNotFoundException e) {
			L.d("%s Unable to instansiate %s", e.getClass().getSimpleName(), APP_EVENTS_CONSTANTS_CLASS_NAME);
			b = null;
		}
		return b;
	}

	/**
	 * Returns the value of the static String field named by eventName; for example,
	 * "EVENT_NAME_PURCHASED" yields whatever that field holds. On any lookup failure, the empty
	 * default is returned and the failure is logged.
	 */
	private static String getEventName(String eventName) {
		String event = "";
		try {
			Class<?> theClass = Class.forName(APP_EVENTS_CONSTANTS_CLASS_NAME);
			try {
				event = (String) theClass.getField(eventName).get(null);
			} catch (NoSuchFieldException e) {
				L.d("%s Unable to instansiate %s", e.getClass().getSimpleName(), APP_EVENTS_CONSTANTS_CLASS_NAME);
			} catch (IllegalAccessException e) {
				L.d("%s Unable to instansiate %s", e.getClass().getSimpleName(), APP_EVENTS_CONSTANTS_CLASS_NAME);
			}
		} catch (ClassNotFoundException e) {
			L.d("%s Unable to instansiate %s", e.getClass().getSimpleName(), APP_EVENTS_CONSTANTS_CLASS_NAME);
		}
		return event;
	}
}
