// Stand-in for Unity's player, which can't be had here: only the activity that the plug-in reads.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /**
     * Nothing here assigns it; tests must, unlike Unity, whose player sets it.
     */
    public static Activity currentActivity;
}
