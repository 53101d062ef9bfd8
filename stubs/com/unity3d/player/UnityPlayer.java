/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer (the Unity engine's Java side), with only the
 * members the kit calls: the current activity and UnitySendMessage. There is no engine here: each
 * message is kept, in order, where the game's side (the start or a test) can read and clear it, and
 * printed.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    /**
     * The Unity player activity, set by its onCreate.
     */
    public static Activity currentActivity;

    /**
     * Every message sent to the game, in order, each as {gameObject, method, message}.
     */
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(new String[]{gameObject, method, message});
        System.out.println("UnitySendMessage: " + gameObject + "." + method + "(" + message + ")");
    }
}
