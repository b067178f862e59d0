package com.google.android.vending.licensing;

/** Stand-in for the Play licensing library's obfuscator; it holds the values it is given. */
public class AESObfuscator implements Obfuscator {
	private final byte[] mSalt;
	private final String mPackageName;
	private final String mDeviceId;

	public AESObfuscator(byte[] salt, String packageName, String deviceId) {
		mSalt = salt;
		mPackageName = packageName;
		mDeviceId = deviceId;
	}
}
