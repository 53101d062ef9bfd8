/*
 * Static device helpers: a battery percentage from the sticky battery broadcast, wall-clock
 * seconds and "seconds.millis" stamps, an app label with its version, and a root check built from
 * build tags, a file test and shell probes. The methods share no state and can be called in any
 * order.
 */
package com.dalrito.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;

public class DeviceUtils {
    /**
     * Computes the percentage from the level and scale extras with integer division, so the result
     * is truncated. For example, level 45 and scale 100 give 45, and level 3 and scale 5 give 60.
     * It returns -1 when either extra reads -1.
     */
    public static int getBatteryLevel(Intent status) {
        int level = status.getIntExtra("level", 1);
        int scale = status.getIntExtra("scale", 1);
        if (level == -1 || scale == -1) {
            return -1;
        }
        return (level * 100) / scale;
    }

    public static long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Passing a null receiver registers nothing. The call only returns the last sticky
     * battery-changed intent, or null if there is none.
     */
    public static Intent getBatteryStatus(Context context) {
        return context.getApplicationContext().registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
    }

    /**
     * Joins the label and versionName with one space. A null versionName is appended as the text
     * "null".
     */
    public static String getAppLabel(PackageManager packageManager, PackageInfo appInfo) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(packageManager.getApplicationLabel(appInfo.applicationInfo).toString());
        stringBuilder.append(' ');
        stringBuilder.append(appInfo.versionName);
        return stringBuilder.toString();
    }

    /**
     * True only if the process could be started and exited with status 0.
     */
    private static boolean tryExec(String cmd) {
        // Any Throwable from starting or waiting on the process, including interruption, leaves
        // the result false.
        boolean exitedWithZero = false;
        try {
            Process process = Runtime.getRuntime().exec(cmd);
            exitedWithZero = process.waitFor() == 0;
        } catch (Throwable th) {
        }
        return exitedWithZero;
    }

    /**
     * The millisecond part is not zero-padded, so 1234567890005 ms gives "1234567890.5".
     */
    public static String currentTimestamp() {
        long now = System.currentTimeMillis();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(Long.toString(now / 1000));
        stringBuilder.append('.');
        stringBuilder.append(Long.toString(now % 1000));
        return stringBuilder.toString();
    }

    /**
     * Any one of three checks suffices: build tags, a known APK file, or a successful which su.
     */
    public static boolean isRooted() {
        String buildTags = Build.TAGS;
        // Test-keys in the build tags alone make the result true. The file and shell checks run
        // only when they are absent.
        if (buildTags == null || !buildTags.contains("test-keys")) {
            boolean superuserApkFound = false;
            try {
                if (new File("/system/app/Superuser.apk").exists()) {
                    superuserApkFound = true;
                }
            } catch (Throwable th) {
            }
            if (superuserApkFound) {
                return true;
            }
            // Stops at the first of the three which-su probes that exits with status 0.
            if (tryExec("/system/xbin/which su") || tryExec("/system/bin/which su") || tryExec("which su")) {
                return true;
            }
            return false;
        }
        return true;
    }
}
