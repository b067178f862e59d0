/*
 * Holds static credentials for several advertising and analytics SDKs and forwards registration
 * and lifecycle events to them. Callers set ids through the setters first. register then contacts
 * SponsorPay, PlayHaven and Tapjoy only for the services whose ids are non-empty, and logs a skip
 * for the others. onResume starts a Flurry session for a non-empty id and resumes Umeng only when
 * the manifest meta-data has UMENG_APPKEY. All state lives in public static fields shared across
 * the process.
 */
package com.dorrara.android.cpi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.dorrara.android.Util;
import com.playhaven.src.common.PHConfig;
import com.playhaven.src.publishersdk.open.PHPublisherOpenRequest;
import com.sponsorpay.sdk.android.advertiser.SponsorPayAdvertiser;
import com.tapjoy.TapjoyConnect;
import com.umeng.analytics.MobclickAgent;

public final class DorraraAgent {
	/**
	 * An empty string means not configured. register tests with TextUtils.isEmpty, so null counts
	 * as not configured too.
	 */
	public static String sponsor_app_id = "";
	public static String playhaven_token = "";
	public static String playhaven_secret = "";
	public static String tapjoy_app_id = "";
	public static String tapjoy_secret = "";

	/**
	 * Manifest meta-data key whose presence gates the Umeng call in onResume; its value is never
	 * read here.
	 */
	private static final String KEY_UMENG_APPKEY = "UMENG_APPKEY";

	public static void setSponsorPay(String app_id) {
		sponsor_app_id = app_id;
	}

	public static void setPlayhaven(String token, String secret) {
		playhaven_token = token;
		playhaven_secret = secret;
	}

	public static void setTapjoy(String app_id, String secret) {
		tapjoy_app_id = app_id;
		tapjoy_secret = secret;
	}

	/**
	 * Reads the static fields at call time, so it must run after the setters; a setter called
	 * later only takes effect on the next register.
	 */
	public static final void register(Context context) {
		Util.log("DorraraAgent", "register");
		// sponsorpay register
		if (!TextUtils.isEmpty(sponsor_app_id)) {
			Util.log("DorraraAgent", "sponsor call");
			SponsorPayAdvertiser.register(context, sponsor_app_id);
		} else {
			Util.log("DorraraAgent", "No Id for sponsorPay");
		}

		// Both token and secret are required; they are copied into PHConfig's static fields before
		// the open request is built with the context.
		if (!TextUtils.isEmpty(playhaven_token) && !TextUtils.isEmpty(playhaven_secret)) {
			PHConfig.token = playhaven_token;
			PHConfig.secret = playhaven_secret;
			// playHaven register
			if (!TextUtils.isEmpty(PHConfig.token)
					&& !TextUtils.isEmpty(PHConfig.secret)) {
				Util.log("DorraraAgent", "playhaven call");
				PHPublisherOpenRequest request = new PHPublisherOpenRequest(
						context);
				request.send();
			}
		} else {
			Util.log("DorraraAgent", "No Id for playhaven");
		}
		
		// Tapjoy also needs both id and secret, and having only one of them is logged as missing.
		if (!TextUtils.isEmpty(tapjoy_app_id)&& !TextUtils.isEmpty(tapjoy_secret)) {
			TapjoyConnect.requestTapjoyConnect(context, tapjoy_app_id,tapjoy_secret);
			Util.log("DorraraAgent", "use Tapjoy");
		}else{
			Util.log("DorraraAgent", "No Id for Tapjoy");
		}

	}

	// Flurry is called at onResume() to start a new session.
	public static final void onResume(Context cxt, String id) {
		// Flurry is called at the onResume() to start a new session
		if (!id.equals("")) {
			// Reached only for a non-empty id; the Umeng step below runs regardless of the id.
			FlurryAgent.onStartSession(cxt, id);
			Util.log("FlurryAgent.onStartSession", "FlurryAgent.onStartSession : " + id);
		} else {
			Util.log("DorraraAgent", "Can't get resID for flurry");
		}

		// umeng call
		if (isHasMetaData(cxt, KEY_UMENG_APPKEY)) {
			// The meta-data is looked up again through PackageManager on every resume.
			MobclickAgent.onResume(cxt);
			Util.log("umeng", "on resume");
		} else {
			Util.log("umeng", "no appid");
		}
	}

	// Flurry is called at onPause() to end current session
	public static final void onPause(Context cxt) {
		// Unlike onResume, no id or meta-data check guards these calls.
		FlurryAgent.onEndSession(cxt);
		Util.log("FlurryAgent.onEndSession", "FlurryAgent.onEndSession");

	    MobclickAgent.onPause(cxt);
	}

	/**
	 * check whether the AndroidManifest meta-data contains the given key
	 */
	private static boolean isHasMetaData(Context context, String key) {

		// Stays null if the package lookup throws NameNotFoundException, so the method returns
		// false instead of failing.
		ApplicationInfo appInfo = null;
		try {
			appInfo = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// metaData is null when the manifest declares no meta-data at all, which also yields
		// false.
		if (appInfo != null && appInfo.metaData != null) {
			return appInfo.metaData.containsKey(key);
		} else {
			return false;
		}
	}
}
