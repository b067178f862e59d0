package com.playhaven.src.publishersdk.open;

import android.content.Context;
import android.util.Log;

import com.playhaven.src.common.PHConfig;

/** Stand-in for the PlayHaven SDK's open request: sending writes it to the log. */
public class PHPublisherOpenRequest {
	public PHPublisherOpenRequest(Context context) {
	}

	public void send() {
		Log.i("PlayHaven", "open " + PHConfig.token);
	}
}
