package com.dorrara.android;

import android.os.AsyncTask;
import android.os.Bundle;

/**
 * Runs Util.openUrl in the background; onPostExecute gets the body, or null when the call failed.
 */
public class AsyncRequest extends AsyncTask<Void, Void, String> {
	private final String mUrl;
	private final Util.Method mMethod;
	private final Bundle mParams;

	public AsyncRequest(String url, Util.Method method, Bundle params) {
		mUrl = url;
		mMethod = method;
		mParams = params;
	}

	@Override
	protected String doInBackground(Void... nothing) {
		try {
			return Util.openUrl(mUrl, mMethod, mParams);
		} catch (Exception e) {
			Util.log("AsyncRequest", mUrl + " failed: " + e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
	}
}
