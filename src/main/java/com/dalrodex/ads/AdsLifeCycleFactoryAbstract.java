/*
 * Lazily builds one process-wide AdsLifeCycle. When the ads system is enabled in the config, it
 * loads a fixed implementation class by name, creates it with its no-argument constructor, and
 * calls its createLifeCycle(Activity) through reflection. Any reflective failure is logged and
 * ends in a DoNothingAdsLifeCycle. The result is cached in a static field, so later calls return
 * the first instance even when they pass a different activity.
 */
package com.dalrodex.ads;

import android.app.Activity;

import com.dalrodex.playscapeapp.DalrodexConfig;
import com.dalrodex.utils.L;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class AdsLifeCycleFactoryAbstract {
	private static final String LIFE_CYCLE_FACTORY_IMPL_CLASS_NAME = "com.dalrodex.ads.AdsLifeCycleFactoryImpl";
	private static final String CREATE_LIFE_CYCLE_METHOD_NAME = "createLifeCycle";
	/**
	 * Set on the first call and never cleared, so it keeps the lifecycle created for the first
	 * activity.
	 */
	private static AdsLifeCycle sLifeCycle;

	public abstract AdsLifeCycle createLifeCycle(Activity activity);

	public static AdsLifeCycle getLifeCycle(Activity activity) {
		if (sLifeCycle == null) {
			// When the ads system is disabled, reflection is skipped and the fallback below is
			// used.
			if (DalrodexConfig.getInstance().getEnableAdsSystem()) {
				Object factory = null;

				try {
					Class<?> impl = Class.forName(LIFE_CYCLE_FACTORY_IMPL_CLASS_NAME);
					try {
						factory = impl.newInstance();
						try {
							Method createLifeCycleMethod = impl.getMethod(CREATE_LIFE_CYCLE_METHOD_NAME, Activity.class);
							try {
								// An exception thrown inside createLifeCycle arrives as an
								// InvocationTargetException and leads to the fallback; the
								// lifecycle's onCreate runs later and is not covered by these
								// catches.
								sLifeCycle = (AdsLifeCycle) createLifeCycleMethod.invoke(factory, activity);
							} catch (IllegalArgumentException ex) {
								if (L.isEnabled()) {
									L.d("%s Unable to instansiate %s, using default implementation.",
											ex.getClass().getSimpleName(), LIFE_CYCLE_FACTORY_IMPL_CLASS_NAME);
								}
							} catch (InvocationTargetException ex) {
								if (L.isEnabled()) {
									L.d("%s Unable to instansiate %s, using default implementation.",
											ex.getClass().getSimpleName(), LIFE_CYCLE_FACTORY_IMPL_CLASS_NAME);
								}
							}
						} catch (NoSuchMethodException ex) {
							if (L.isEnabled()) {
								L.d("%s Unable to instansiate %s, using default implementation.",
										ex.getClass().getSimpleName(), LIFE_CYCLE_FACTORY_IMPL_CLASS_NAME);
							}
						}
					} catch (InstantiationException ex) {
						if (L.isEnabled()) {
							L.d("%s Unable to instansiate %s, using default implementation.",
									ex.getClass().getSimpleName(), LIFE_CYCLE_FACTORY_IMPL_CLASS_NAME);
						}
					} catch (IllegalAccessException ex) {
						if (L.isEnabled()) {
							L.d("%s Unable to instansiate %s, using default implementation.",
									ex.getClass().getSimpleName(), LIFE_CYCLE_FACTORY_IMPL_CLASS_NAME);
						}
					}
				} catch (ClassNotFoundException ex) {
					if (L.isEnabled()) {
						L.d("%s Unable to instansiate %s, using default implementation.",
								ex.getClass().getSimpleName(), LIFE_CYCLE_FACTORY_IMPL_CLASS_NAME);
					}
				}
			}

			// Also covers a createLifeCycle call that returned null.
			if (sLifeCycle == null) {
				sLifeCycle = new DoNothingAdsLifeCycle(activity);
			}
		}

		return sLifeCycle;
	}
}
