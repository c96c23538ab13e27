package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's host activity: the game itself is not part of this project, so
 * the activity shows nothing of its own.
 */
public class UnityPlayerActivity extends Activity {
}
