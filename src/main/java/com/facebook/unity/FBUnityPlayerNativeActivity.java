/*
 * Does the same work for the Unity native activity base class. FB gets the current intent on
 * create and on each new intent, and only the main activity sets up and starts the shared
 * lifecycle object. The aspect's onNewIntent advice runs last, in a finally block.
 */
package com.facebook.unity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalrodex.lifecycle.ActivityAspect;
import com.dalrodex.publishingkit.Dalrodex;
import com.dalrodex.utils.AndroidUtils;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Native-activity variant of the same Unity bridge: keeps the Facebook intent current and forwards
 * lifecycle events to Dalrodex.
 */
@Deprecated
public class FBUnityPlayerNativeActivity extends UnityPlayerNativeActivity {
    // Join point handed to the Dalrodex lifecycle aspect once onNewIntent has run
    private static final JoinPoint.StaticPart onNewIntentJoinPoint;

    static {
        // The join point's static part is created once, when the class loads. It names this
        // class's public void onNewIntent(Intent), so the advice can tell which activity type
        // received the intent.
        Factory factory = new Factory("<Unknown>", FBUnityPlayerNativeActivity.class);
        onNewIntentJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onNewIntent", "com.facebook.unity.FBUnityPlayerNativeActivity",
                        "android.content.Intent", "arg0", "", "void"), 0);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent is read only after the native parent has finished its own onCreate.
        FB.SetIntent(this.getIntent());

        Activity activity = this;
        if (AndroidUtils.isMainActivity(activity)) {
            // The lifecycle is a single static field on the aspect, so whichever main activity was
            // created last owns it.
            ActivityAspect.ajc$inlineAccessFieldSet$com_dalrodex_lifecycle_ActivityAspect$com_dalrodex_lifecycle_ActivityAspect$sActivityLifeCycle(Dalrodex.getActivityLifeCycle(activity));
            try {
                ActivityAspect.ajc$inlineAccessFieldGet$com_dalrodex_lifecycle_ActivityAspect$com_dalrodex_lifecycle_ActivityAspect$sActivityLifeCycle()
                        .onCreate(savedInstanceState);
            } catch (Exception e) {
                // Wrapping the exception lets a checked failure from the lifecycle abort onCreate
                // without changing the method's signature.
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        JoinPoint point = Factory.makeJP(onNewIntentJoinPoint, this, this, intent);
        try {
            super.onNewIntent(intent);
            FB.SetIntent(intent);
        } finally {
            // The advice runs even when the parent or FB throws, and the exception then continues
            // to the caller.
            ActivityAspect.aspectOf().adviceOnNewIntent(intent, point);
        }
    }
}
