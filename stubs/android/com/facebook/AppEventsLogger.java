// Stand-in for the Facebook Android SDK 3.x AppEventsLogger: app activation is only logged.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
	private static final String TAG = "AppEventsLogger";

	public static void activateApp(Context context) {
		Log.d(TAG, "activateApp");
	}

	public static void deactivateApp(Context context) {
		Log.d(TAG, "deactivateApp");
	}
}
