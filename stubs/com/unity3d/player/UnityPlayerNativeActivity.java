/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayerNativeActivity, the Unity player's native
 * activity: here the same plain activity as the UnityPlayerActivity stand-in (a game view, the
 * current activity, and ActivityAspect's advice after the lifecycle methods the kit's weaving
 * reaches).
 */
package com.unity3d.player;

public class UnityPlayerNativeActivity extends UnityPlayerActivity {
}
