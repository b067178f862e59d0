/*
 * Drives one game session through the SDK from start to finish and prints each result instead of
 * asserting it. It starts a PlatformServer holding one item and stops it in the finally block. The
 * payment-info cache is filled in the background, so the run waits on the main looper before going
 * on. Login is finished through the web dialog's redirect. A second Dorrara on the same Activity
 * then resumes that saved session and makes the API, token, signed-request and chooser calls.
 */
package com.dorrara.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.ListView;

import com.dorrara.android.payment.chooser.PaymentOption;
import com.dorrara.standin.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A game's use of the SDK, against the platform server stand-in: payment info, login, session
 * resume, API calls, signed requests and the payment chooser.
 * Run: mvn -B -q test -Dtest=SdkExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(SdkRunner.class)
public class SdkExample {
	static final String APP_ID = "demo-app", APP_KEY = "demo-key", SECRET = "demo-secret";

	@Test
	public void run() throws Exception {
		PlatformServer server = new PlatformServer(APP_ID, SECRET);
		// The item gets two payment methods, so the chooser at the end should list two entries.
		server.addItem("gold_120", "120 Gold", "googlewallet", "paypal");
		server.start();
		try {
			// Install-time permissions of the manifest, as the system grants them.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE);
			final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			Dorrara dorrara = new Dorrara(activity, APP_ID, APP_KEY, SECRET, false);
			// await polls at most 500 times, 20 ms apart, so about 10 s, and it returns even when
			// the cache never fills; the next line prints the real state.
			WebBrowser.await(() -> dorrara.isPaymentInfoSharePrefSet());
			System.out.println("Payment info cached: " + dorrara.isPaymentInfoSharePrefSet());

			// A one-element array lets the anonymous listener hand its result out, since the local
			// it writes must be effectively final.
			final Bundle[] login = new Bundle[1];
			dorrara.authorize(new Dorrara.DialogListener() {
				public void onComplete(Bundle values) { login[0] = values; }
				public void onError(DorraraError error) { System.out.println("Login error: " + error.getErrorType()); }
				public void onCancel() { System.out.println("Login cancelled"); }
			});
			// The dialog's client gets the redirect synchronously here, so login[0] is set when
			// this returns, or still null when the listener took the error or cancel branch.
			WebBrowser.finishLatestDialog();
			System.out.println("Logged in as " + login[0].getString("player_id") + ", guest: " + dorrara.isGuest());

			// Nothing is passed from the first instance: this Dorrara has to pick the session up
			// from what the login stored for this Activity.
			Dorrara resumed = new Dorrara(activity, APP_ID, APP_KEY, SECRET, false);
			resumed.resumeSessionIfPossible();
			System.out.println("Resumed session valid: " + resumed.isSessionValid());
			System.out.println("request(sns/me): " + resumed.request(Dorrara.PROFILE_URL));
			System.out.println("refreshToken: " + resumed.refreshToken(login[0].getString("refresh_token")).getString("access_token"));

			// Parsing only works because the server was built with this same SECRET.
			System.out.println("Login sig: " + Dorrara.parseSignedRequest(login[0].getString("sig"), SECRET));
			Bundle order = new Bundle();
			order.putString("order_id", "42");
			String signed = Util.generateSignedRequest(order, SECRET);
			System.out.println("Signed request parsed: " + Dorrara.parseSignedRequest(signed, SECRET));

			// The payment info is already cached at this point, so showDialog builds the list at
			// once instead of fetching first; the listener is null.
			new PaymentOption(activity, resumed, resumed.getPlayerId(), "gold_120", true, null).showDialog();
			AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
			ListView list = chooser.getListView();
			System.out.print(shadowOf(chooser).getTitle());
			// The adapter's items are the method names PaymentOption passed to setItems.
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				System.out.print(" [" + list.getAdapter().getItem(i) + "]");
			}
			System.out.println();
		} finally {
			server.stop();
		}
	}
}
