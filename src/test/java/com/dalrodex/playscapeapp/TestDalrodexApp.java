package com.dalrodex.playscapeapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.provider.Settings;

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
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures =
                new Signature[] {new Signature("0d15ea5e")};
        super.onCreate();
    }
}
