package com.dalrodex.playscapeapp;

import android.provider.Settings;

import com.mirenix.dyl.Host;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import server.StandInServer;

/**
 * The manifest's Application as Robolectric makes it for the tests and the start: before the kit
 * starts, the game's servers (the stand-in server) are up, the device has its id and the app is
 * signed (the console compares other apps' signatures with its own), as on a phone.
 */
public class TestDalrodexApp extends DalrodexApp {

    /** What reached the process's own uncaught-exception handler. */
    public static final List<Throwable> sUncaught = new CopyOnWriteArrayList<Throwable>();

    @Override
    public void onCreate() {
        // The server starts before super.onCreate(), because the kit starts there and the servers
        // must already be up.
        StandInServer.start();
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        Host.sign(this);
        // Android gives the process an uncaught-exception handler (which ends it) before the
        // Application starts; this one keeps what it gets.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            // The handler is set only when none exists, so any handler set earlier stays in place.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> sUncaught.add(e));
        }
        // Last, so the kit starts with the server, device id and signature already in place.
        super.onCreate();
    }
}
