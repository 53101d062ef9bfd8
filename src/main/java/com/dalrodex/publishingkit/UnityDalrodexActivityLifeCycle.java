package com.dalrodex.publishingkit;

import android.app.Activity;

/**
 * The Dalrodex activity lifecycle of a Unity game, created by DalrodexActivityLifeCycleFactoryImpl.
 */
class UnityDalrodexActivityLifeCycle extends DalrodexActivityLifeCycle {

	UnityDalrodexActivityLifeCycle(Activity activity) {
		super(activity);
	}
}
