package com.dalrodex.ads;

import android.app.Activity;

/**
 * The ads lifecycle factory of a Unity game. AdsLifeCycleFactoryAbstract loads this class by name.
 */
public class AdsLifeCycleFactoryImpl extends AdsLifeCycleFactoryAbstract {

	/**
	 * Each call makes a new UnityAdsLifeCycle bound to the given activity.
	 */
	@Override
	public AdsLifeCycle createLifeCycle(Activity activity) {
		return new UnityAdsLifeCycle(activity);
	}
}
