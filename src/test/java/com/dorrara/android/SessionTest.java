/*
 * Tests Dorrara's session handling against the PlatformServer from SdkTestBase. The cases are the
 * payment-info cache, resume from saved values, login through the web dialog, the activity-result
 * callback, the ways a web dialog can end, settings, feed and request dialogs, logout, and direct
 * API calls. Server requests are counted to show when the SDK does not ask the server again.
 */
package com.dorrara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.dorrara.android.language.MText;

import java.util.Locale;

import org.apache.http.HttpException;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class SessionTest extends SdkTestBase {

	/**
	 * expires_in is a string of seconds, so a negative value gives a session that has already
	 * expired. Of the two user types used here, "0" is the one that resumes as a guest and "1" the
	 * one that does not.
	 */
	private static Bundle session(String expiresIn, String userType) {
		Bundle values = new Bundle();
		values.putString("access_token", "token-9");
		values.putString("refresh_token", "refresh-9");
		values.putString("expires_in", expiresIn);
		values.putString("player_id", "p9");
		values.putString("user_type", userType);
		values.putString("sig", "sig-9");
		return values;
	}

	/**
	 * Reads the address the latest dialog's WebView opened, to check which page a call chose.
	 */
	private static String lastDialogUrl() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return shadowOf(WebBrowser.findWebView(dialog.getWindow().getDecorView())).getLastLoadedUrl();
	}

	@Test
	public void paymentInfoIsFetchedOnceWhileFreshAndLocaleConstructorSwitchesTexts() throws Exception {
		newDorrara();
		assertEquals(1, requests("/test-app/payment/itemLists"));
		assertEquals(1, requests("/test-app/payment/productDetail"));
		// The caches are still fresh, so a second instance sends no new fetch and both counts stay
		// at 1.
		newDorrara();
		assertEquals(1, requests("/test-app/payment/itemLists"));
		assertEquals(1, requests("/test-app/payment/productDetail"));

		// The locale constructor changes the Activity's configuration and also switches MText,
		// here to the zh_TW texts.
		new Dorrara(activity, APP_ID, "test-key", SECRET, false, Locale.TRADITIONAL_CHINESE);
		assertEquals(Locale.TRADITIONAL_CHINESE, activity.getResources().getConfiguration().locale);
		assertEquals("取消", MText.getText("Cancel"));
	}

	@Test
	public void savedSessionResumesAndSendsDeviceData() throws Exception {
		Dorrara dorrara = newDorrara();
		dorrara.saveSessionValue(session("3600", "0"));
		Dorrara resumed = newDorrara();
		resumed.resumeSessionIfPossible();
		assertTrue(resumed.isSessionValid());
		assertEquals("p9", resumed.getPlayerId());
		assertTrue(resumed.isGuest());
		// The upload is sent in the background after resume, so the test waits for it before
		// counting.
		WebBrowser.await(() -> requests("/devices/upload") > 0);
		assertEquals(1, requests("player_id=p9"));

		// The new values are saved through the first instance, and the resumed instance picks them
		// up on its next resume.
		dorrara.saveSessionValue(session("-10", "1"));
		resumed.resumeSessionIfPossible();
		assertFalse(resumed.isSessionValid());
		assertFalse(resumed.isGuest());
	}

	@Test
	public void authorizeLogsInThroughTheWebDialogAndThenAnswersAtOnce() throws Exception {
		Result login = new Result();
		Dorrara dorrara = loggedIn(login);
		assertTrue(lastDialogUrl().startsWith(Dorrara.BASE_URL + Locale.getDefault() + "/sns/login?"));
		assertEquals(1, login.completed);
		assertEquals("player1", login.values.getString("player_id"));
		assertTrue(dorrara.isSessionValid());
		assertEquals("player1", activity.getSharedPreferences(dorrara.getSharePrefKey(), 0).getString("player_id", null));

		Result again = new Result();
		dorrara.authorize(again);
		assertEquals(1, again.completed);
		assertEquals("player1", again.values.getString("player_id"));
		// The second authorize is answered from the valid session, so only the first login reached
		// the server.
		assertEquals(1, requests("/sns/login"));
	}

	@Test
	public void authorizeCallbackResults() throws Exception {
		Dorrara dorrara = newDorrara();
		dorrara.saveSessionValue(session("3600", "0"));
		Result result = new Result();
		dorrara.authorize(result);

		Intent ok = new Intent().putExtra("access_token", "t2").putExtra("expires_in", "60").putExtra("player_id", "p2");
		dorrara.authorizeCallback(Dorrara.REQUEST_CODE_AUTHORIZE, Activity.RESULT_OK, ok);
		// The count is 2 because authorize with the saved valid session already completed once
		// before this callback.
		assertEquals(2, result.completed);
		assertEquals("t2", dorrara.getAccessToken());
		// The callback turns "60" seconds into an absolute time in milliseconds, so it is later
		// than now.
		assertTrue(result.values.getLong("expires_in") > System.currentTimeMillis());

		dorrara.authorizeCallback(Dorrara.REQUEST_CODE_AUTHORIZE, Activity.RESULT_OK, new Intent().putExtra("error", "login_denied"));
		assertEquals(1, result.cancelled);
		dorrara.authorizeCallback(Dorrara.REQUEST_CODE_AUTHORIZE, Activity.RESULT_OK, new Intent().putExtra("error", "server_down"));
		assertEquals("server_down", result.error.getErrorType());
		// A cancelled activity result counts as a cancel, even without an Intent.
		dorrara.authorizeCallback(Dorrara.REQUEST_CODE_AUTHORIZE, Activity.RESULT_CANCELED, null);
		assertEquals(2, result.cancelled);
	}

	@Test
	public void webDialogEndsOnRefusalErrorOrBack() throws Exception {
		Dorrara dorrara = newDorrara();
		Result result = new Result();
		// Each pass opens a new dialog and ends it differently: a refusal, a server error, or a
		// cancel when the value is null.
		for (String end : new String[] { "?error=login_denied", "?error=server_down", null }) {
			dorrara.dialog(activity, Dorrara.AUTHORIZE_URL, result);
			MDialog dialog = (MDialog) ShadowDialog.getLatestDialog();
			android.webkit.WebView webView = WebBrowser.findWebView(dialog.getWindow().getDecorView());
			// A non-redirect address is left to the WebView and does not end the dialog.
			assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://api.gamesdk.example/other"));
			if (end != null) {
				assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, Dorrara.REDIRECT_URL + end));
			} else {
				dialog.cancel();
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertFalse(dialog.isShowing());
		}
		// The refusal and the cancel each count as a cancel; the server error is the only error,
		// and nothing completes.
		assertEquals(2, result.cancelled);
		assertEquals("server_down", result.error.getErrorType());
		assertEquals(0, result.completed);
	}

	@Test
	public void settingsNeedASessionAndUpdateTheUserType() throws Exception {
		Dorrara dorrara = newDorrara();
		Result result = new Result();
		dorrara.settings(result);
		// Without a session, settings opens no dialog at all.
		assertEquals(0, ShadowDialog.getShownDialogs().size());

		dorrara = loggedIn(new Result());
		assertTrue(dorrara.isGuest());
		dorrara.settings(result);
		assertTrue(lastDialogUrl().contains("/account/setting?"));
		WebBrowser.finishLatestDialog();
		assertEquals(1, result.completed);
		assertFalse(dorrara.isGuest());
		// Finishing the settings page saves the new user type, which ends guest status.
		assertEquals("1", activity.getSharedPreferences(dorrara.getSharePrefKey(), 0).getString("user_type", null));
	}

	@Test
	public void feedAndAppRequestDialogsPickTheirPage() throws Exception {
		Dorrara dorrara = loggedIn(new Result());
		Result feed = new Result();
		dorrara.feedDialog(new Bundle(), feed);
		String url = lastDialogUrl();
		assertTrue(url.contains("/sns/dialogOnly?"));
		// The feed page is the dialog-only page, and its address carries no access token.
		assertFalse(url.contains("access_token"));
		assertTrue(url.contains("dialog_type=feed"));
		WebBrowser.finishLatestDialog();
		assertTrue(feed.values.containsKey("post_id"));

		// After the user type changes, the request dialog picks the other page, which carries the
		// token.
		dorrara.setUserType("2");
		Result requests = new Result();
		dorrara.appRequestsDialog(new Bundle(), requests);
		url = lastDialogUrl();
		assertTrue(url.contains("/sns/dialog?"));
		assertTrue(url.contains("access_token=" + dorrara.getAccessToken()));
		WebBrowser.finishLatestDialog();
		assertTrue(requests.values.containsKey("request_id"));
	}

	@Test
	public void logoutAsksThenClearsTheSession() throws Exception {
		Dorrara dorrara = loggedIn(new Result());
		Result result = new Result();
		dorrara.logout(result);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Caution", shadowOf(confirm).getTitle().toString());
		assertEquals("Are you sure to logout?\nAll the data may be earse after logout!", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, result.completed);
		// Logout completes with null values, and it clears all of the player's stored preferences.
		assertNull(result.values);
		assertFalse(dorrara.isSessionValid());
		assertTrue(dorrara.isGuest());
		assertTrue(activity.getSharedPreferences(dorrara.getSharePrefKey(), 0).getAll().isEmpty());

		dorrara.logout(result);
		// With no session left, a second logout shows no new confirmation, so the latest alert is
		// still the old one.
		assertEquals(confirm, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void requestAndRefreshTokenCallTheApiServer() throws Exception {
		Result login = new Result();
		Dorrara dorrara = loggedIn(login);
		assertEquals("{\"player_id\":\"player1\",\"user_type\":\"0\"}", dorrara.request(Dorrara.PROFILE_URL));

		String before = dorrara.getAccessToken();
		Bundle refreshed = dorrara.refreshToken(login.values.getString("refresh_token"));
		assertEquals(dorrara.getAccessToken(), refreshed.getString("access_token"));
		// Refreshing swaps the stored token, and the profile call still works with the new one.
		assertFalse(before.equals(dorrara.getAccessToken()));
		assertTrue(dorrara.request(Dorrara.PROFILE_URL).contains("player1"));

		try {
			// An unknown refresh token makes the server refuse, and this call surfaces the refusal
			// as HttpException.
			dorrara.refreshToken("unknown");
			fail();
		} catch (HttpException expected) {
		}
		dorrara.setAccessToken("stale");
		try {
			dorrara.request(Dorrara.PROFILE_URL);
			fail();
		} catch (HttpException expected) {
		}
	}
}
