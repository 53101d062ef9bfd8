package com.dalrodex.playscapeapp;

import android.app.Application;

/**
 * The engine's startup hook, which the kit looks up by this name: here it only notes that it ran.
 */
public class EngineStartupCallback implements DalrodexStartup.StartupCallback {

    /**
     * Public and static, so a test can check that the hook ran and with which Application.
     */
    public static Application sStartedWith;

    @Override
    public void onCreate(Application app) {
        sStartedWith = app;
    }
}
