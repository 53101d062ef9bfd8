package com.dalrodex.publishingkit;

import android.app.Activity;

/**
 * Implementations are found by reflection in Dalrodex.getActivityLifeCycle.
 */
interface DalrodexActivityLifeCycleFactory {
	DalrodexActivityLifeCycle getActivityLifeCycle(Activity activity);
}
