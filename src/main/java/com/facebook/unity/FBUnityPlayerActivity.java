/*
 * Passes the launching intent, and each later one, to FB. For the main activity only, it also
 * installs a lifecycle object in the aspect's static field and calls that object's onCreate.
 * onNewIntent builds its join point before doing any work, so the aspect's advice runs after both
 * the Unity parent and FB have seen the new intent, even if either of them throws.
 */
package com.facebook.unity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalrodex.lifecycle.ActivityAspect;
import com.dalrodex.publishingkit.Dalrodex;
import com.dalrodex.utils.AndroidUtils;
import com.unity3d.player.UnityPlayerActivity;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Unity activity that keeps the Facebook bridge's intent current and forwards create and
 * new-intent events to the Dalrodex lifecycle aspect.
 */
@Deprecated
public class FBUnityPlayerActivity extends UnityPlayerActivity {
    // Join point handed to the Dalrodex lifecycle aspect once onNewIntent has run
    private static final JoinPoint.StaticPart onNewIntentJoinPoint;

    static {
        // The static part describes the public void onNewIntent(Intent) signature. It is built
        // once for the class and reused on every call, and each call adds only this and the
        // intent.
        Factory factory = new Factory("<Unknown>", FBUnityPlayerActivity.class);
        onNewIntentJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onNewIntent", "com.facebook.unity.FBUnityPlayerActivity",
                        "android.content.Intent", "arg0", "", "void"), 0);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getIntent is read after super.onCreate, so FB gets the intent that started this
        // activity.
        FB.SetIntent(this.getIntent());

        Activity activity = this;
        if (AndroidUtils.isMainActivity(activity)) {
            // The lifecycle object is kept in a static field of the aspect, so each main-activity
            // create replaces it, and any other reader of that field sees the new one.
            ActivityAspect.ajc$inlineAccessFieldSet$com_dalrodex_lifecycle_ActivityAspect$com_dalrodex_lifecycle_ActivityAspect$sActivityLifeCycle(Dalrodex.getActivityLifeCycle(activity));
            try {
                ActivityAspect.ajc$inlineAccessFieldGet$com_dalrodex_lifecycle_ActivityAspect$com_dalrodex_lifecycle_ActivityAspect$sActivityLifeCycle()
                        .onCreate(savedInstanceState);
            } catch (Exception e) {
                // A checked exception from the lifecycle's onCreate is rethrown unchecked, so
                // activity creation stops instead of going on with a half-started lifecycle.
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
            // Because it sits in finally, the advice also runs when super.onNewIntent or
            // FB.SetIntent throws, and the exception still propagates afterwards.
            ActivityAspect.aspectOf().adviceOnNewIntent(intent, point);
        }
    }
}
