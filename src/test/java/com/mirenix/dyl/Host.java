package com.mirenix.dyl;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.function.BooleanSupplier;

/**
 * Plays Android's part where Robolectric leaves it to the test: runs the services that were
 * started, fires due alarms, and waits for work on other threads.
 */
public final class Host {

    private static int sStartId = 0;

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper's due work and every service started meanwhile, until none is left. */
    @SuppressWarnings("unchecked")
    public static void pump() {
        Application app = app();
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                try {
                    Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                    Robolectric.buildService(cls, intent).create().startCommand(0, ++sStartId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        } while (intent != null);
    }

    /** Pumps until the condition holds, for up to ten seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            pump();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Fires every alarm that is set, as if its time had come, and pumps. */
    public static void fireAlarms() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm;
        while ((alarm = alarms.getNextScheduledAlarm()) != null) {
            alarm.operation.send();
            pump();
        }
    }
}
