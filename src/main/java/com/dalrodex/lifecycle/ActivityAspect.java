/*
 * Intercepts lifecycle methods of every Activity subclass and forwards them to an
 * ActivityLifeCycle, but only for activities that AndroidUtils.isMainActivity accepts; methods of
 * two ad activity classes are excluded in each pointcut. onCreate is wrapped so the activity's own
 * code runs first. Dalrodex then supplies the lifecycle object, which is kept in a static field.
 * Every other advice runs after the activity's method and reads that field, so forwarding depends
 * on the onCreate advice having run for the main activity. onDestroy clears the field.
 */
package com.dalrodex.lifecycle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalrodex.publishingkit.Dalrodex;
import com.dalrodex.utils.AndroidUtils;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * Forwards the main activity's lifecycle callbacks to its ActivityLifeCycle.
 */
@Aspect
public class ActivityAspect {
    /**
     * The one shared aspect instance, created during static initialisation.
     */
    public static ActivityAspect ajc$perSingletonInstance = null;
    /**
     * Shared by all advice. Each main-activity onCreate replaces it and onDestroy sets it to null.
     */
    private static ActivityLifeCycle sActivityLifeCycle;
    /**
     * Keeps the error from static initialisation so aspectOf can report it.
     */
    private static Throwable initFailureCause;

    static {
        // Any Throwable is caught so loading the class does not fail. The instance then stays null
        // and aspectOf throws.
        try {
            ajc$postClinit();
        } catch (Throwable e) {
            initFailureCause = e;
        }
    }

    private static void ajc$postClinit() {
        ajc$perSingletonInstance = new ActivityAspect();
    }

    /**
     * Throws NoAspectBoundException carrying initFailureCause when the instance could not be
     * created.
     */
    public static ActivityAspect aspectOf() {
        if (ajc$perSingletonInstance == null)
            throw new NoAspectBoundException("com.dalrodex.lifecycle.ActivityAspect", initFailureCause);
        return ajc$perSingletonInstance;
    }

    public static boolean hasAspect() {
        return ajc$perSingletonInstance != null;
    }

    /**
     * Static read access to sActivityLifeCycle for code outside this class.
     */
    public static ActivityLifeCycle ajc$inlineAccessFieldGet$com_dalrodex_lifecycle_ActivityAspect$com_dalrodex_lifecycle_ActivityAspect$sActivityLifeCycle() {
        return sActivityLifeCycle;
    }

    /**
     * Static write access to sActivityLifeCycle for code outside this class.
     */
    public static void ajc$inlineAccessFieldSet$com_dalrodex_lifecycle_ActivityAspect$com_dalrodex_lifecycle_ActivityAspect$sActivityLifeCycle(ActivityLifeCycle value) {
        sActivityLifeCycle = value;
    }

    /**
     * Around advice lets the activity's onCreate finish before the lifecycle object is created.
     * args binds the activity's Bundle for forwarding.
     */
    @Around("execution(void android.app.Activity+.onCreate(android.os.Bundle)) " +
            "&& args(savedInstanceState) " +
            "&& !execution(* com.vungle.sdk.VungleAdvert.*(..)) " +
            "&& !execution(* com.vungle.publisher.FullScreenAdActivity.*(..))")
    public void adviceOnCreateCommon(ProceedingJoinPoint pjp, Bundle savedInstanceState) throws Throwable {
        // If the activity's onCreate throws, no lifecycle object is fetched or created.
        pjp.proceed();
        Activity activity = (Activity) pjp.getThis();
        if (AndroidUtils.isMainActivity(activity)) {
            sActivityLifeCycle = Dalrodex.getActivityLifeCycle(activity);
            // Any Exception from the lifecycle's onCreate propagates to the activity, because the
            // advice declares Throwable.
            sActivityLifeCycle.onCreate(savedInstanceState);
        }
    }


    @After("execution(void android.app.Activity+.onDestroy()) " +
            "&& !execution(* com.vungle.sdk.VungleAdvert.*(..)) " +
            "&& !execution(* com.vungle.publisher.FullScreenAdActivity.*(..))")
    public void adviceOnDestroy(JoinPoint jp) {
        if (AndroidUtils.isMainActivity((Activity) jp.getTarget())) {
            sActivityLifeCycle.onDestroy();
            // Clearing the field releases the destroyed activity's lifecycle object.
            sActivityLifeCycle = null;
        }
    }

    @After("execution(void android.app.Activity+.onResume()) " +
            "&& !execution(* com.vungle.sdk.VungleAdvert.*(..)) " +
            "&& !execution(* com.vungle.publisher.FullScreenAdActivity.*(..))")
    public void adviceOnResume(JoinPoint jp) {
        if (AndroidUtils.isMainActivity((Activity) jp.getTarget())) {
            sActivityLifeCycle.onResume();
        }
    }

    @After("execution(void android.app.Activity+.onPause()) " +
            "&& !execution(* com.vungle.sdk.VungleAdvert.*(..)) " +
            "&& !execution(* com.vungle.publisher.FullScreenAdActivity.*(..))")
    public void adviceOnPause(JoinPoint jp) {
        if (AndroidUtils.isMainActivity((Activity) jp.getTarget())) {
            sActivityLifeCycle.onPause();
        }
    }

    @After("execution(void android.app.Activity+.onStart()) " +
            "&& !execution(* com.vungle.sdk.VungleAdvert.*(..)) " +
            "&& !execution(* com.vungle.publisher.FullScreenAdActivity.*(..))")
    public void adviceOnStart(JoinPoint jp) {
        if (AndroidUtils.isMainActivity((Activity) jp.getTarget())) {
            sActivityLifeCycle.onStart();
        }
    }

    @After("execution(void android.app.Activity+.onStop()) " +
            "&& !execution(* com.vungle.sdk.VungleAdvert.*(..)) " +
            "&& !execution(* com.vungle.publisher.FullScreenAdActivity.*(..))")
    public void adviceOnStop(JoinPoint jp) {
        if (AndroidUtils.isMainActivity((Activity) jp.getTarget())) {
            sActivityLifeCycle.onStop();
        }
    }

    /**
     * Runs after the activity has written its own state, so the lifecycle can add entries to the
     * same outState.
     */
    @After("execution(void android.app.Activity+.onSaveInstanceState(android.os.Bundle)) " +
            "&& args(outState) " +
            "&& !execution(* com.vungle.sdk.VungleAdvert.*(..)) " +
            "&& !execution(* com.vungle.publisher.FullScreenAdActivity.*(..))")
    public void adviceOnSaveInstanceState(JoinPoint jp, Bundle outState) {
        if (AndroidUtils.isMainActivity((Activity) jp.getTarget())) {
            sActivityLifeCycle.onSaveInstanceState(outState);
        }
    }

    /**
     * The three bound arguments are forwarded unchanged.
     */
    @After("execution(void android.app.Activity+.onActivityResult(int, int, android.content.Intent)) " +
            "&& args(requestCode, resultCode, data) " +
            "&& !execution(* com.vungle.sdk.VungleAdvert.*(..)) " +
            "&& !execution(* com.vungle.publisher.FullScreenAdActivity.*(..))")
    public void adviceOnActivityResult(JoinPoint jp, int requestCode, int resultCode, Intent data) {
        if (AndroidUtils.isMainActivity((Activity) jp.getTarget())) {
            sActivityLifeCycle.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Intent is bound by name through args(intent), so its position ahead of the JoinPoint here
     * does not matter.
     */
    @After("execution(void android.app.Activity+.onNewIntent(android.content.Intent)) " +
            "&& args(intent) " +
            "&& !execution(* com.vungle.sdk.VungleAdvert.*(..)) " +
            "&& !execution(* com.vungle.publisher.FullScreenAdActivity.*(..))")
    public void adviceOnNewIntent(Intent intent, JoinPoint jp) {
        if (AndroidUtils.isMainActivity((Activity) jp.getTarget())) {
            sActivityLifeCycle.onNewIntent(intent);
        }
    }
}
