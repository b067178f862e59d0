package com.google.android.vending.licensing;

import android.content.Context;

/** Stand-in for the Play licensing library's server-managed policy. */
public class ServerManagedPolicy implements Policy {
	private final Context mContext;
	private final Obfuscator mObfuscator;

	public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
		mContext = context;
		mObfuscator = obfuscator;
	}
}
