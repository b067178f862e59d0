/*
 * Collects this device's model, OS version, locale and device id for one game and player, and
 * posts them to the upload endpoint on an AsyncTask, only logging the reply.
 */
package com.dorrara.android;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import java.util.Locale;

/** Sends this device's data for a player to the API's devices/upload, in the background. */
public class DataCollection {
	private final Activity mActivity;
	private final String mAppId;
	private final String mPlayerId;

	public DataCollection(Activity activity, String appId, String playerId) {
		mActivity = activity;
		mAppId = appId;
		mPlayerId = playerId;
	}

	public void collection() {
		Bundle params = new Bundle();
		params.putString(Dorrara.KEY_GAME_ID, mAppId);
		params.putString(Dorrara.KEY_PLAYER_ID, mPlayerId);
		// With no Activity there is nothing to read the device id from, so the field is sent as
		// null.
		params.putString("device_id", mActivity != null ? Util.getIMEI(mActivity) : null);
		params.putString("model", Build.MODEL);
		params.putString("os_version", Build.VERSION.RELEASE);
		params.putString("locale", Locale.getDefault().toString());
		new AsyncRequest(Dorrara.getBaseUrl() + Dorrara.DEVICE_UPLOAD_URL, Util.Method.post, params) {
			@Override
			protected void onPostExecute(String result) {
				// A failed request reaches here as null, because AsyncRequest turns failures into
				// null, so it is logged as "null".
				Util.log("DataCollection", "devices/upload: " + result);
			}
		}.execute();
	}
}
