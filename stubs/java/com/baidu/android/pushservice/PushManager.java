/*
 * Stand-in for the Baidu push service (a push service cannot be had here): startWork only
 * records that the app asked for push messages with its key; no message ever arrives.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

public class PushManager {
	public static void startWork(Context context, int loginType, String apiKey) {
		Log.i("PushManager", "push stand-in: startWork(" + loginType + ", " + apiKey + ") for "
				+ context.getPackageName());
	}
}
