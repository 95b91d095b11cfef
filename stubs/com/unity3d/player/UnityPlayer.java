// Stand-in for the Unity engine's receiving end: each message that a game object would receive is
// logged under the tag "Unity" as "object.method(value)".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String value) {
        Log.i("Unity", gameObject + "." + method + "(" + value + ")");
    }
}
