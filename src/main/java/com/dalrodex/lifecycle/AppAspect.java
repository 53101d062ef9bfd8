/*
 * Wraps onCreate of every Application subclass. The application's own onCreate runs first; then
 * DalrodexStartup is started with that application, but not in the process SdkService identifies
 * as its service process. The static flag sDidAppCall makes later onCreate executions in the same
 * process do nothing.
 */
package com.dalrodex.lifecycle;

import android.app.Application;

import com.dalrito.sdk.SdkService;
import com.dalrodex.playscapeapp.DalrodexStartup;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * Runs the Dalrodex startup once after the application's onCreate, outside the service process.
 */
@Aspect
public class AppAspect {
    public static AppAspect ajc$perSingletonInstance = null;
    /**
     * Once true, the startup is never run again in this process.
     */
    private static boolean sDidAppCall;
    private static Throwable initFailureCause;

    static {
        try {
            // Any Throwable is captured here and later reported by aspectOf inside a
            // NoAspectBoundException.
            ajc$postClinit();
        } catch (Throwable e) {
            initFailureCause = e;
        }
    }

    private static void ajc$postClinit() {
        ajc$perSingletonInstance = new AppAspect();
    }

    public static AppAspect aspectOf() {
        if (ajc$perSingletonInstance == null) {
            throw new NoAspectBoundException("com.dalrodex.lifecycle.AppAspect", initFailureCause);
        }
        return ajc$perSingletonInstance;
    }

    public static boolean hasAspect() {
        return ajc$perSingletonInstance != null;
    }

    public static boolean ajc$inlineAccessFieldGet$com_dalrodex_lifecycle_AppAspect$com_dalrodex_lifecycle_AppAspect$sDidAppCall() {
        return sDidAppCall;
    }

    public static void ajc$inlineAccessFieldSet$com_dalrodex_lifecycle_AppAspect$com_dalrodex_lifecycle_AppAspect$sDidAppCall(boolean value) {
        sDidAppCall = value;
    }

    @Around("execution(void android.app.Application+.onCreate())")
    public void adviceOnCreate(ProceedingJoinPoint pjp) throws Throwable {
        // Proceeding first means DalrodexStartup sees an application that has finished its own
        // onCreate.
        pjp.proceed();
        Application application = (Application) pjp.getThis();
        
        if (!SdkService.isServiceProcess(application) && !sDidAppCall) {
            // The flag is set before the call, so a startup that throws is not retried.
            sDidAppCall = true;  
            DalrodexStartup.getInstance().onCreate(application);
        }
    }
}
