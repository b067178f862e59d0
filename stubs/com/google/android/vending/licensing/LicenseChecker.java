package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Play licensing library and the licence server behind it. The server is not
 * here, so every check is refused: dontAllow(NOT_LICENSED), on the main thread. Nothing lets it
 * allow.
 */
public class LicenseChecker {
	private final Context mContext;
	private final Policy mPolicy;
	private final String mPublicKey;

	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
		mContext = context;
		mPolicy = policy;
		mPublicKey = encodedPublicKey;
	}

	public void checkAccess(final LicenseCheckerCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.dontAllow(Policy.NOT_LICENSED);
			}
		});
	}

	public void onDestroy() {
	}
}
