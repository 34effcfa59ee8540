// Stand-in for Unity's player class, which can't be had here: it holds only what the plug-in reads.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
	/** The game's running activity; UnityPlayerNativeActivity sets it when it is created. */
	public static Activity currentActivity;
}
