/*
 * Picks the lifecycle object for an activity. It prefers a factory class loaded by name and falls
 * back to DalrodexActivityLifeCycle, so callers can hold the result without checking it.
 */
package com.dalrodex.publishingkit;

import android.app.Activity;

import com.dalrodex.lifecycle.ActivityLifeCycle;
import com.dalrodex.utils.L;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Dalrodex {
	/**
	 * Must match the factory implementation's fully qualified name, or the lookup always falls
	 * back to the default.
	 */
	private final static String LIFE_CYCLE_FACTORY_IMPL_CLASS_NAME = "com.dalrodex.publishingkit.DalrodexActivityLifeCycleFactoryImpl";
	/**
	 * Looked up as a public method taking exactly one Activity parameter.
	 */
	private final static String GET_ACTIVITY_LIFE_CYCLE_METHOD_NAME = "getActivityLifeCycle";
	
	/**
	 * Returns the lifecycle from the factory class loaded by name when it is present and its
	 * getActivityLifeCycle call succeeds. Any reflective failure is logged only in debug mode, and
	 * the default DalrodexActivityLifeCycle is used instead. The result is never null.
	 */
	public static ActivityLifeCycle getActivityLifeCycle(Activity activity) {	
		ActivityLifeCycle dalrodexActivityLifeCycle = null;
		
		try {
			Class<?> factoryClass = Class
					.forName(LIFE_CYCLE_FACTORY_IMPL_CLASS_NAME);
			
			try {
				// Needs a no-argument constructor that is accessible from this class.
				Object lifeCycleFactoryInstance = factoryClass.newInstance();
				
				try {
					Method getLifeCycleMethod = factoryClass
							.getMethod(GET_ACTIVITY_LIFE_CYCLE_METHOD_NAME,
									(Class<?>) Activity.class);

					try {
						// A result that is not an ActivityLifeCycle throws an uncaught
						// ClassCastException. InvocationTargetException wraps anything the factory
						// method itself throws, and that case also falls back.
						dalrodexActivityLifeCycle = (ActivityLifeCycle) getLifeCycleMethod
								.invoke(lifeCycleFactoryInstance, activity);
						
					} catch (IllegalArgumentException e) {
						if(L.isEnabled()){
							L.d("%s Unable to instansiate %s, using default implementation.", 
									e.getClass().getSimpleName(),
									LIFE_CYCLE_FACTORY_IMPL_CLASS_NAME);
						}
					} catch (InvocationTargetException e) {
						if(L.isEnabled()){
							L.d("%s Unable to instansiate %s, using default implementation.", 
									e.getClass().getSimpleName(),
									LIFE_CYCLE_FACTORY_IMPL_CLASS_NAME);
						}
					}
					
				} catch (NoSuchMethodException e) {
					if(L.isEnabled()){
						L.d("%s Unable to instansiate %s, using default implementation.", 
								e.getClass().getSimpleName(),
								LIFE_CYCLE_FACTORY_IMPL_CLASS_NAME);
					}
				}
			} catch (InstantiationException e) {
				if(L.isEnabled()){
					L.d("%s Unable to instansiate %s, using default implementation.", 
							e.getClass().getSimpleName(),
							LIFE_CYCLE_FACTORY_IMPL_CLASS_NAME);
				}
			} catch (IllegalAccessException e) {
				if(L.isEnabled()){
					L.d("%s Unable to instansiate %s, using default implementation.", 
							e.getClass().getSimpleName(),
							LIFE_CYCLE_FACTORY_IMPL_CLASS_NAME);
				}
			}
		} catch (ClassNotFoundException e) {
			if(L.isEnabled()){
				L.d("%s Unable to instansiate %s, using default implementation.", 
						e.getClass().getSimpleName(),
						LIFE_CYCLE_FACTORY_IMPL_CLASS_NAME);
			}
		}

		// Covers every caught failure and also a factory that returns null.
		if (dalrodexActivityLifeCycle == null) {
			dalrodexActivityLifeCycle = new DalrodexActivityLifeCycle(activity);
		}
		
		return dalrodexActivityLifeCycle;
	}
}
