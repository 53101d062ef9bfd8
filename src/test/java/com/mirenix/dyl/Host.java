package com.mirenix.dyl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.facebook.unity.FBUnityPlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowService;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;


/**
 * Plays Android's part where Robolectric leaves it to the test: runs the services that were
 * started, fires due alarms, and waits for work on other threads.
 */
public final class Host {

    private static int sStartId = 0;
    private static final Map<String, ServiceController<? extends Service>> sServices = new HashMap<>();
    private static final Map<String, Integer> sLastStartIds = new HashMap<>();
    private static Application sServicesOf;

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the game as Android does once Robolectric has made the Application: the launcher
     * activity through create, start and resume.
     */
    public static ActivityController<FBUnityPlayerActivity> launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<FBUnityPlayerActivity> game = Robolectric.buildActivity(FBUnityPlayerActivity.class, intent).setup();
        pump();
        return game;
    }

    /** Creates the activity that was last asked for, as Android would, and takes it to resumed. */
    public static Activity startNextActivity() throws ClassNotFoundException {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        pump();
        return activity;
    }

    /**
     * Runs the main looper's due work and every service started meanwhile, until none is left. A
     * service runs in one instance until it has stopped itself, as on a phone.
     */
    public static void pump() {
        Application app = app();
        if (sServicesOf != app) {
            sServices.clear();
            sLastStartIds.clear();
            sServicesOf = app;
        }
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                        : app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
                ServiceController<? extends Service> service = sServices.get(name);
                if (service == null || stoppedBySelf(service, sLastStartIds.get(name))) {
                    if (service != null) {
                        service.destroy();
                    }
                    try {
                        service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                    sServices.put(name, service);
                }
                sLastStartIds.put(name, ++sStartId);
                service.withIntent(intent).startCommand(0, sStartId);
            }
        } while (intent != null);
    }

    /**
     * Whether the service has stopped itself: with no start id, or with the last one it was given
     * (an IntentService stops itself with the id of each intent it has handled).
     */
    private static boolean stoppedBySelf(ServiceController<? extends Service> service, int lastStartId) {
        ShadowService shadow = shadowOf(service.get());
        int id = Math.max(shadow.getStopSelfId(), shadow.getStopSelfResultId());
        return shadow.isStoppedBySelf() && (id == 0 || id == lastStartId);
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
