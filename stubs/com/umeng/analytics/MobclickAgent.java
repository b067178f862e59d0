package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

/** Stand-in for the Umeng analytics SDK: resume and pause are written to the log. */
public class MobclickAgent {
	public static void onResume(Context context) {
		Log.i("MobclickAgent", "resume");
	}

	public static void onPause(Context context) {
		Log.i("MobclickAgent", "pause");
	}
}
