package com.sponsorpay.sdk.android.advertiser;

import android.content.Context;
import android.util.Log;

/** Stand-in for the SponsorPay advertiser SDK: registering writes it to the log. */
public class SponsorPayAdvertiser {
	public static void register(Context context, String appId) {
		Log.i("SponsorPay", "register " + appId);
	}
}
