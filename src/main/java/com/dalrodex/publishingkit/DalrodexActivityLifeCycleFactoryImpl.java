package com.dalrodex.publishingkit;

import android.app.Activity;

/**
 * Dalrodex loads this class by name, so that string constant must match it.
 */
class DalrodexActivityLifeCycleFactoryImpl implements
		DalrodexActivityLifeCycleFactory {

	@Override
	public DalrodexActivityLifeCycle getActivityLifeCycle(Activity activity) {
		return new UnityDalrodexActivityLifeCycle(activity);
	}

}
