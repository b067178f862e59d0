package com.melmedex.appsmoacenter;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the client of the IAP log server, which is not here: each entry is written as a
 * log line under the tag "AppsmoaCenter" with its four values.
 */
public class AppsmoaCenterConnector {
	public static final String TAG = "AppsmoaCenter";
	private final Context mContext;

	public AppsmoaCenterConnector(Context context) {
		mContext = context;
	}

	public void serverIAPLog(String sku, String price, String message, String detail) {
		Log.i(TAG, sku + "|" + price + "|" + message + "|" + detail);
	}
}
