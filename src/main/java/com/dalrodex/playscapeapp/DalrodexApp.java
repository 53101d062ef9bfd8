package com.dalrodex.playscapeapp;

import android.app.Application;

import com.dalrito.sdk.SdkService;
import com.dalrodex.lifecycle.AppAspect;

/**
 * Application entry point that starts Dalrodex once per process.
 */
public class DalrodexApp extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// Start Dalrodex only once and never inside the Dalrito service process
		if (!SdkService.isServiceProcess(this)
				&& !AppAspect.ajc$inlineAccessFieldGet$com_dalrodex_lifecycle_AppAspect$com_dalrodex_lifecycle_AppAspect$sDidAppCall()) {
			// The flag is set before startup so that a nested or repeated onCreate cannot start
			// Dalrodex a second time.
			AppAspect.ajc$inlineAccessFieldSet$com_dalrodex_lifecycle_AppAspect$com_dalrodex_lifecycle_AppAspect$sDidAppCall(true);
			try {
				DalrodexStartup.getInstance()
								.onCreate(this);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

}
