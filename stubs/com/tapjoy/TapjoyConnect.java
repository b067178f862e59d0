package com.tapjoy;

import android.content.Context;
import android.util.Log;

/** Stand-in for the Tapjoy SDK: the connect call is written to the log. */
public class TapjoyConnect {
	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
		Log.i("Tapjoy", "connect " + appId);
	}
}
