// Stand-in for the Unity engine's player activity, which the engine itself supplies: a plain
// Activity, so that MainActivity starts as the player would.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
