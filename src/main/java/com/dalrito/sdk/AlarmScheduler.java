package com.dalrito.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.dalrito.sdk.storage.Logger;
import com.dalrito.sdk.storage.RecordLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This class manages scheduling messages back to the SdkService.
 */
public class AlarmScheduler {
	
	/**
	 * Gets the ErrorCode for a service message intent.
	 * @param intent an Intent received by the SDK service
	 * @return the ErrorCode carried in the intent or null if no ErrorCode was
	 * found
	 */
	public static ErrorCode fromIntent(Intent intent) {
		// Checked first because getIntExtra would otherwise return the default 0, which must not
		// be taken as a code.
		if (!intent.hasExtra("MC")) {
			return null;
		}
		final int errorCodeId = intent.getIntExtra("MC", 0);
		return ErrorCode.fromCode(errorCodeId);
	}
	
	/**
	 * Generates a prefix for file names containing the number of attempts made
	 * to send asynchronous reports of a certain type of error.
	 * @param errorCode the type of error being reported asynchronously
	 * @return the prefix for records for the given error type
	 */
	private static String filePrefix(ErrorCode errorCode) {
		// For example, a code of 7 gives the prefix "SerAl7." and marker files "SerAl7.0" and
		// "SerAl7.1".
		return "SerAl"+errorCode.getCode()+'.';
	}
	
	/**
	 * Updates the count of attempts to send the last scheduled message to the
	 * SDK service.
	 * @param context a Context
	 * @param errorCode the type of error being reported
	 * @param attemptCount the number of attempts so far
	 */
	private static void recordAttempt(Context context, ErrorCode errorCode,
			int attemptCount) throws SchedulingException {
		writeMarker(context, errorCode, attemptCount);
	}
	
	/**
	 * Schedules an asynchronous message to be sent to the SDK service after the
	 * designated time has passed.  If the RTC wakeup option is desired, then a
	 * different scheduled method must be used.
	 * @param context a Context
	 * @param errorCode the type of error being scheduled
	 * @param timeAfter the amount of time after which the message should be sent
	 */
	public static void scheduleAfter(Context context, ErrorCode errorCode,
			long timeAfter) throws SchedulingException {
		scheduleOnce(context, errorCode, timeAfter,
				AlarmManager.ELAPSED_REALTIME_WAKEUP);
	}
	
	/**
	 * Schedules an asynchronous message to be sent to the SDK service after the
	 * designated time has passed.
	 * @param context a Context
	 * @param errorCode the type of error being scheduled
	 * @param timeAfter the amount of time after which the message should be sent
	 * @param alarmType the alarm clock to use
	 */
	public static void scheduleOnce(Context context, ErrorCode errorCode,
			long timeAfter, int alarmType) throws SchedulingException {
		Logger.debug(25, 26, errorCode.getTag(), (timeAfter/1000L));
		// A one-shot alarm is recorded as attempt 0, a repeating one as attempt 1; resetAttempts
		// relies on this split.
		recordAttempt(context, errorCode, 0);
		final PendingIntent pi = buildPendingIntent(context, errorCode);
		final AlarmManager alarmManager = (AlarmManager)context.getSystemService(
				Context.ALARM_SERVICE);
		// The trigger time is relative to elapsedRealtime, so alarmType must be an
		// ELAPSED_REALTIME type; an RTC type would treat this boot-relative value as wall-clock
		// time.
		alarmManager.set(
			alarmType,
			timeAfter + SystemClock.elapsedRealtime(),
			pi);
	}
	
	/**
	 * Schedules an asynchronous message to be sent repeatedly to the SDK
	 * service after the designated time has passed.
	 * @param context a Context
	 * @param errorCode the type of error being scheduled
	 * @param timeAfter the amount of time after which the message should be sent
	 * @param repeatTime the amount of time between subsequent attempts
	 * @param alarmType the alarm clock to use
	 */
	public static void scheduleRepeating(Context context, ErrorCode errorCode,
				long timeAfter, long repeatTime, int alarmType)
			throws SchedulingException {
		Logger.debug(25, 27, errorCode.getTag(), (timeAfter/1000L),
					(repeatTime/1000L));
		// Index 1 marks a repeating schedule, which resetAttempts leaves in place.
		recordAttempt(context, errorCode, 1);
		final PendingIntent pi = buildPendingIntent(context, errorCode);
		final AlarmManager alarmManager = (AlarmManager)context.getSystemService(
				Context.ALARM_SERVICE);
		alarmManager.setRepeating(
			alarmType,
			timeAfter + SystemClock.elapsedRealtime(),
			repeatTime,
			pi);
	}
	
	/**
	 * Sends a message to the SDK service using an intent.
	 * @param context a Context
	 * @param errorCode the type of error being reported, or null
	 * @param reportArgs data to pass to the service as arguments
	 * @throws SchedulingException if the marker files cannot be updated
	 */
	public static void sendToService(Context context, ErrorCode errorCode,
			Bundle reportArgs) throws SchedulingException {
		if (errorCode == null) {
			Logger.debug(25, 291, "null");
		} else {
			Logger.debug(25, 291, errorCode.getTag());
			// Markers are written before the intent is sent; a null code skips them, and no "MC"
			// extra is added, so fromIntent returns null.
			recordAttempt(context, errorCode, 0);
		}
		
		final Intent intent = new Intent(context, SdkService.class);
		if (reportArgs != null) {
			intent.putExtras(reportArgs);
		}
		// The "MC" extra is added after reportArgs so it overrides any "MC" value carried in the
		// bundle.
		putId(intent, errorCode);
		context.startService(intent);
	}
	
	/**
	 * Adds the ErrorCode to an Intent.
	 * @param intent an Intent to add the ID to
	 * @param errorCode the ErrorCode to add
	 */
	/* default */ static void putId(Intent intent, ErrorCode errorCode) {
		if (errorCode != null) {
			intent.putExtra("MC", errorCode.getCode());
		}
	}
	
	/**
	 * Checks if an asynchronous error report is currently scheduled.
	 * @param context a Context
	 * @param errorCode the type of error being queried
	 * @return true if the specified error is scheduled to be asynchronously
	 * reported at a later time, false if there is no such report pending
	 */
	public static boolean isPending(Context context, ErrorCode errorCode) {
		// Both the alarm and a marker must exist; either alone counts as not pending.
		if (findPendingIntent(context, errorCode) == null) {
			return false;
		}
		return markersExist(context, errorCode);
	}
	
	/**
	 * Removes the marker files if the recorded attempt index is 0.
	 * @param context a Context
	 * @param errorCode the type of error being reported
	 * @throws SchedulingException if the marker files cannot be removed
	 */
	public static void resetAttempts(Context context, ErrorCode errorCode)
			throws SchedulingException {
		final int retries = readAttemptIndex(context, errorCode);
		// Only a one-shot schedule (index 0) is cleared; index 1 and the -1 "none found" result
		// keep any markers.
		if (retries == 0) {
			deleteMarkers(context, errorCode);
		}
	}
	
	/**
	 * Writes a marker showing how many transmission attempts have been made to
	 * send an asynchronous error report.
	 * @param context a Context
	 * @param errorCode the type of error being reported
	 * @param attemptCount the number of transmission attempts that have been made
	 * so far
	 */
	private static void writeMarker(Context context, ErrorCode errorCode,
			int attemptCount) throws SchedulingException {
		// Old marker files must be removed first
		deleteMarkers(context, errorCode);
		
		// At most one marker per code exists at a time because the old ones are deleted just
		// above.
		final String markerName = filePrefix(errorCode) + attemptCount;
		FileOutputStream stream;
		try {
			stream = context.openFileOutput(markerName, Context.MODE_PRIVATE);
			stream.close();
		} catch (IOException ex) {
			throw new SchedulingException(ex);
		}
	}
	
	/**
	 * Removes a pending asynchronous report from the scehdule
	 * @param context a Context
	 * @param errorCode the type of error to cancel reporting for
	 */
	public static void cancelSchedule(Context context, ErrorCode errorCode)
			throws SchedulingException {
		Logger.debug(25, 28, errorCode.getTag());
		// Markers go first so isPending reports false even if no alarm is found to cancel.
		deleteMarkers(context, errorCode);
		final PendingIntent pi = findPendingIntent(context, errorCode);
		if (pi == null) {
			return;
		}
		
		final AlarmManager alarmManager = (AlarmManager)context.getSystemService(
				Context.ALARM_SERVICE);
		alarmManager.cancel(pi);
	}
	
	/**
	 * Builds an intent that will send a message to the SDK service.
	 * @param context a Context
	 * @param actionId the type of error being reported
	 * @return an intent that can be used to send a message to the SDK service
	 */
	private static PendingIntent buildPendingIntent(Context context,
			ErrorCode actionId) {
		final Intent serviceIntent = new Intent(context, SdkService.class);
		putId(serviceIntent, actionId);
		
		// The error code is the request code, so each code gets its own PendingIntent and alarm.
		return PendingIntent.getService(
			context,
			actionId.getCode(),
			serviceIntent,
			0);
	}
	
	/**
	 * Locates a pending intent for the SDK service.  If a matching intent is
	 * found, it is returned, and if no intent is found, then null is returned.
	 * @param context a Context
	 * @param actionId the type of error being reported
	 * @return a pending intent sending a message to the SDK service or null if
	 * no such intent exists
	 */
	private static PendingIntent findPendingIntent(Context context,
			ErrorCode actionId) {
		// The "MC" extra is left out because extras play no part in PendingIntent matching; only
		// the request code and component must match buildPendingIntent. FLAG_NO_CREATE returns
		// null instead of creating one.
		final Intent serviceIntent = new Intent(context, SdkService.class);
		return PendingIntent.getService(
			context,
			actionId.getCode(),
			serviceIntent,
			PendingIntent.FLAG_NO_CREATE);
	}
	
	/**
	 * Deletes all marker files for the specified error type.
	 * @param context a Context
	 * @param errorCode the type of error being reported
	 */
	private static void deleteMarkers(Context context, ErrorCode errorCode)
			throws SchedulingException {
		final String prefix = filePrefix(errorCode);
		
		// Only indices 0 and 1 are removed; markers with any other index are only cleaned up by
		// readAttemptIndex.
		File toDelete = context.getFileStreamPath(prefix + 0);
		if (toDelete.exists() && !toDelete.delete()) {
			throw new SchedulingException();
		}
		
		toDelete = context.getFileStreamPath(prefix + 1);
		if (toDelete.exists() && !toDelete.delete()) {
			throw new SchedulingException();
		}
	}
	
	/**
	 * Checks if any marker files exist for the specified error type.
	 * @param context a Context
	 * @param errorCode the type of error being reported
	 * @return true if there are markers for the specified error type in the file
	 * system or false if no markers are present
	 */
	private static boolean markersExist(Context context, ErrorCode errorCode) {
		final String prefix = filePrefix(errorCode);
		final File marker0 = context.getFileStreamPath(prefix + 0);
		final File marker1 = context.getFileStreamPath(prefix + 1);
		return marker0.exists() || marker1.exists();
	}
	
	/**
	 * Reads the attempt index for a particular type of error from the file system.
	 * @param context a Context
	 * @param errorCode the type of error being reported
	 * @return the attempt count or -1 if none is found
	 */
	private static int readAttemptIndex(Context context, ErrorCode errorCode) {
		final String prefix = filePrefix(errorCode);
		
		// A prefix listing also finds stray markers with other indices, which the branches below
		// reduce to one.
		final File[] markers = context.getFilesDir().listFiles(
				new PrefixFileFilter(prefix));
		File marker;
		if ((markers == null) || (markers.length == 0)) {
			RecordLog.log(25, 413, errorCode.getTag(), 0);
			return -1;
		} else if (markers.length > 1) {
			RecordLog.log(25, 413, errorCode.getTag(), markers.length);
			
			// Find the most recently modified marker
			marker = null;
			// The newest file wins; on equal modification times the first one listed is kept.
			for (File candidate : markers) {
				if ((marker == null) || (candidate.lastModified() >
						marker.lastModified())) {
					marker = candidate;
				}
			}
			
			// Remove all the others
			for (File candidate : markers) {
				if (candidate != marker) {
					// Failed deletes are ignored here; the next read repeats the cleanup.
					candidate.delete();
				}
			}
		} else {
			marker = markers[0];
		}
		
		final String indexString = marker.getName().substring(prefix.length());
		try {
			return Integer.parseInt(indexString);
		} catch (NumberFormatException ex) {
			RecordLog.logException(25, ex);
			// A name whose suffix is not a number is removed so it is not read again.
			marker.delete();
			return -1;
		}
	}
}
