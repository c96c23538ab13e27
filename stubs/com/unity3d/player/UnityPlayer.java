package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's message bridge: a message to a game object is written to the
 * log under the tag "Unity", where a run can read it.
 */
public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
