/*
 * Asks the activity manager for running processes and matches them against console application
 * packages or against a single process id.
 */
package norrolio.common.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import norrolio.gameconsole.core.models.Application;

public class ProcessUtils {

	public static List<RunningAppProcessInfo> getRunningApps(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		return am.getRunningAppProcesses();
	}

	/*
	 * Return list of all applications in console currently running...
	 */
	public static List<Application> getListOfRunningGameConsoleApps(
			Context context, List<Application> consoleApps) {
		ArrayList<Application> activeApps = new ArrayList<Application>();

		List<RunningAppProcessInfo> runningApps = getRunningApps(context);

		// Process names must equal package names exactly, and an application listed twice in
		// consoleApps is added twice when its process runs.
		for (RunningAppProcessInfo run : runningApps) {
			for (Application app : consoleApps) {
				if (run.processName.equals(app.getPackage())) {
					activeApps.add(app);
				}
			}
		}
		return activeApps;
	}

	public static String getProcessNameById(android.app.Application context, int pid) {
		String name = null;
		List<RunningAppProcessInfo> runningApps = getRunningApps(context);
		// The loop keeps scanning after a hit, so the last process with that pid wins; null comes
		// back if none matches.
		for (RunningAppProcessInfo run : runningApps) {
			if (run.pid == pid) {
				name = run.processName;
			}
		}
		return name;
	}

}
