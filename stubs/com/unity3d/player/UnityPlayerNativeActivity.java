/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayerNativeActivity, the Unity player's native
 * activity (here a plain Activity), as the kit's AspectJ weaving leaves it: onCreate sets
 * UnityPlayer.currentActivity and shows a plain view standing for the game; the lifecycle methods
 * FBUnityPlayerNativeActivity does not declare call super, then
 * com.dalrodex.lifecycle.ActivityAspect's matching advice, with the join point built the way
 * FBUnityPlayerNativeActivity.onNewIntent builds its own.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalrodex.lifecycle.ActivityAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

public class UnityPlayerNativeActivity extends Activity {
    private static final JoinPoint.StaticPart onStartJoinPoint;
    private static final JoinPoint.StaticPart onResumeJoinPoint;
    private static final JoinPoint.StaticPart onPauseJoinPoint;
    private static final JoinPoint.StaticPart onStopJoinPoint;
    private static final JoinPoint.StaticPart onDestroyJoinPoint;
    private static final JoinPoint.StaticPart onSaveInstanceStateJoinPoint;
    private static final JoinPoint.StaticPart onActivityResultJoinPoint;

    static {
        Factory factory = new Factory("<Unknown>", UnityPlayerNativeActivity.class);
        String type = "com.unity3d.player.UnityPlayerNativeActivity";
        onStartJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("4", "onStart", type, "", "", "", "void"), 0);
        onResumeJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("4", "onResume", type, "", "", "", "void"), 0);
        onPauseJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("4", "onPause", type, "", "", "", "void"), 0);
        onStopJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("4", "onStop", type, "", "", "", "void"), 0);
        onDestroyJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("4", "onDestroy", type, "", "", "", "void"), 0);
        onSaveInstanceStateJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("4", "onSaveInstanceState", type,
                        "android.os.Bundle", "arg0", "", "void"), 0);
        onActivityResultJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("4", "onActivityResult", type,
                        "int:int:android.content.Intent", "arg0:arg1:arg2", "", "void"), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;

        // A plain frame standing for the game's surface.
        FrameLayout game = new FrameLayout(this);
        game.setBackgroundColor(Color.rgb(20, 30, 60));
        TextView label = new TextView(this);
        label.setText("Unity game");
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        game.addView(label, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(game);
    }

    @Override
    protected void onStart() {
        JoinPoint point = Factory.makeJP(onStartJoinPoint, this, this);
        try {
            super.onStart();
        } finally {
            ActivityAspect.aspectOf().adviceOnStart(point);
        }
    }

    @Override
    protected void onResume() {
        JoinPoint point = Factory.makeJP(onResumeJoinPoint, this, this);
        try {
            super.onResume();
        } finally {
            ActivityAspect.aspectOf().adviceOnResume(point);
        }
    }

    @Override
    protected void onPause() {
        JoinPoint point = Factory.makeJP(onPauseJoinPoint, this, this);
        try {
            super.onPause();
        } finally {
            ActivityAspect.aspectOf().adviceOnPause(point);
        }
    }

    @Override
    protected void onStop() {
        JoinPoint point = Factory.makeJP(onStopJoinPoint, this, this);
        try {
            super.onStop();
        } finally {
            ActivityAspect.aspectOf().adviceOnStop(point);
        }
    }

    @Override
    protected void onDestroy() {
        JoinPoint point = Factory.makeJP(onDestroyJoinPoint, this, this);
        try {
            super.onDestroy();
        } finally {
            ActivityAspect.aspectOf().adviceOnDestroy(point);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        JoinPoint point = Factory.makeJP(onSaveInstanceStateJoinPoint, this, this, outState);
        try {
            super.onSaveInstanceState(outState);
        } finally {
            ActivityAspect.aspectOf().adviceOnSaveInstanceState(point, outState);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        JoinPoint point = Factory.makeJP(onActivityResultJoinPoint, this, this, new Object[]{
                Conversions.intObject(requestCode), Conversions.intObject(resultCode), data});
        try {
            super.onActivityResult(requestCode, resultCode, data);
        } finally {
            ActivityAspect.aspectOf().adviceOnActivityResult(point, requestCode, resultCode, data);
        }
    }
}
