package com.flurry.android;

import android.content.Context;
import android.util.Log;

/** Stand-in for the Flurry analytics SDK: sessions are written to the log. */
public final class FlurryAgent {
	public static void onStartSession(Context context, String apiKey) {
		Log.i("FlurryAgent", "start session " + apiKey);
	}

	public static void onEndSession(Context context) {
		Log.i("FlurryAgent", "end session");
	}
}
