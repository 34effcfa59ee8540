// Stand-in for Unity's game activity, which can't be had here: it shows nothing and only makes
// itself UnityPlayer.currentActivity when it is created, as the game's activity does.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerNativeActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
