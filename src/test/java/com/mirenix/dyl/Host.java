package com.mirenix.dyl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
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

    /**
     * Start ids rise across all services and never reset, so each start gets its own id; ids begin
     * at 1, so they never equal the 0 that a plain stopSelf() leaves.
     */
    private static int sStartId = 0;
    /**
     * Keyed by service class name; one controller per service, so a service that has not stopped
     * itself gets its later starts in the same instance.
     */
    private static final Map<String, ServiceController<? extends Service>> sServices = new HashMap<>();
    /**
     * The id of the latest start given to each service, which stoppedBySelf compares with the id
     * the service stopped itself with.
     */
    private static final Map<String, Integer> sLastStartIds = new HashMap<>();
    /**
     * The application the two maps belong to; when RuntimeEnvironment hands out a different
     * Application, as in a new test, the previous one's services are dropped.
     */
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
        // The manifest's launcher intent, so the activity gets the same intent a launch from the
        // home screen gives it.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<FBUnityPlayerActivity> game = Robolectric.buildActivity(FBUnityPlayerActivity.class, intent).setup();
        // Runs the services the activity started in its lifecycle before the caller looks at them.
        pump();
        return game;
    }

    /** Signs the app, as every installed app is: the console compares other apps' signatures with its own. */
    public static void sign(Application app) {
        // Writes into the package manager's own package record, so later signature lookups for
        // this package see the array.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0d15ea5e")};
    }

    /**
     * Creates the activity that was last asked for, as Android would, and takes it to resumed; one
     * that finished in its onCreate is destroyed instead.
     */
    public static Activity startNextActivity() throws ClassNotFoundException {
        // An activity must have been started since the last call; this takes its intent off
        // Robolectric's queue.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
        // Android never starts or resumes an activity that finished in onCreate; it only destroys
        // it.
        if (controller.get().isFinishing()) {
            controller.destroy();
        } else {
            controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        }
        pump();
        return controller.get();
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
            // Idles the main looper before each service start, so work posted there that starts
            // services is included. The loop ends only after a pass that finds no started service,
            // so services started by other services run too.
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                // An implicit intent is resolved through the manifest to the declared service.
                String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                        : app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
                ServiceController<? extends Service> service = sServices.get(name);
                // The short-circuit keeps an unknown name's null id from being unboxed. A service
                // that stopped itself is destroyed, and a later start gets a new instance, as on a
                // phone.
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
                // The start id goes to onStartCommand, so the service can stop itself with it.
                service.withIntent(intent).startCommand(0, sStartId);
            }
        } while (intent != null);
    }

    /** Whether no instance of the service is running (each one started has stopped itself). */
    public static boolean idle(Class<? extends Service> type) {
        ServiceController<? extends Service> service = sServices.get(type.getName());
        // The short-circuit covers a service that never ran: no controller and no start id.
        return service == null || stoppedBySelf(service, sLastStartIds.get(type.getName()));
    }

    /**
     * Whether the service has stopped itself: with no start id, or with the last one it was given
     * (an IntentService stops itself with the id of each intent it has handled).
     */
    private static boolean stoppedBySelf(ServiceController<? extends Service> service, int lastStartId) {
        ShadowService shadow = shadowOf(service.get());
        // Takes whichever of stopSelf(id) and stopSelfResult(id) was called last. Because ids only
        // grow, that is the larger one. Example: after starts 3 and 5, stopSelf(3) still leaves
        // the service running; stopSelfResult(5) stops it.
        int id = Math.max(shadow.getStopSelfId(), shadow.getStopSelfResultId());
        return shadow.isStoppedBySelf() && (id == 0 || id == lastStartId);
    }

    /** Pumps until the condition holds, for up to ten seconds. */
    public static void await(BooleanSupplier condition) {
        await(condition, 10000);
    }

    /** Pumps until the condition holds, for up to the given time. */
    public static void await(BooleanSupplier condition, long timeoutMs) {
        // Real time, because the awaited work can run on other threads that no looper idling
        // drives.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            // The condition is checked first, so one that already holds returns without pumping.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            pump();
            try {
                // Gives other threads time to work between pumps.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The operation of the set alarm whose intent goes to the component (with the action, unless
     * null), or null.
     */
    public static PendingIntent alarmFor(Class<?> component, String action) {
        // Only alarms with an explicit component can match.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(component.getName())
                    && (action == null || action.equals(intent.getAction()))) {
                return alarm.operation;
            }
        }
        return null;
    }

    /**
     * Delivers a system broadcast to the receivers the manifest declares for it, as Android does
     * (Robolectric registers manifest receivers without their data filters, so a broadcast with
     * data, such as a package change, would reach none of them), and pumps.
     */
    public static void deliverBroadcast(Intent intent) throws Exception {
        // Each matching receiver gets a new instance made with its no-argument constructor, as
        // Android does for manifest receivers.
        for (ResolveInfo receiver : app().getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app(), intent);
        }
        pump();
    }

    /** Fires every alarm that is set, as if its time had come, and pumps. */
    public static void fireAlarms() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm;
        // Each alarm taken is fired at once and its work pumped before the next one is taken.
        while ((alarm = alarms.getNextScheduledAlarm()) != null) {
            alarm.operation.send();
            pump();
        }
    }

    /** The set alarm whose intent has the given action or target class, or null. */
    public static ShadowAlarmManager.ScheduledAlarm alarm(String actionOrClass) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (actionOrClass.equals(intent.getAction())
                    || intent.getComponent() != null && actionOrClass.equals(intent.getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    /** Fires that alarm (see alarm()) as if its time had come, and pumps. */
    public static void fireAlarm(String actionOrClass) throws Exception {
        // The alarm must be set; with no match, alarm is null.
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(actionOrClass);
        ((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        alarm.operation.send();
        pump();
    }
}
