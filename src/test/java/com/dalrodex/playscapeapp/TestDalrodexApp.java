package com.dalrodex.playscapeapp;

import android.provider.Settings;

import com.mirenix.dyl.Host;

import server.StandInServer;

/**
 * The manifest's Application as Robolectric makes it for the tests and the start: before the kit
 * starts, the game's servers (the stand-in server) are up, the device has its id and the app is
 * signed (the console compares other apps' signatures with its own), as on a phone.
 */
public class TestDalrodexApp extends DalrodexApp {

    @Override
    public void onCreate() {
        StandInServer.start();
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        Host.sign(this);
        super.onCreate();
    }
}
