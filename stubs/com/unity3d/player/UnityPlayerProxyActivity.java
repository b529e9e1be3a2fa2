// Stand-in for Unity's activity, which can't be had here: what a tap on the notification opens.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty here; Unity's class goes on to open the game.
 */
public class UnityPlayerProxyActivity extends Activity {
}
