/*
 * Gives each test a started PlatformServer with one two-method item and a fresh Activity with the
 * manifest's permissions granted; @After stops the server again. newDorrara waits until both
 * payment caches are written. loggedIn completes a guest login through the web dialog. requests
 * counts the server's logged requests that contain a given text, and Result records every listener
 * call.
 */
package com.dorrara.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;

import com.dorrara.standin.PlatformServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** An Activity of a game that uses the SDK, and the platform server stand-in it talks to. */
@RunWith(SdkRunner.class)
public abstract class SdkTestBase {
	public static final String APP_ID = "test-app", SECRET = "test-secret";
	protected PlatformServer server;
	protected Activity activity;

	@Before
	public void startServer() throws Exception {
		server = new PlatformServer(APP_ID, SECRET);
		server.addItem("gold_120", "120 Gold", "googlewallet", "paypal");
		server.start();
		// The permissions are granted before the Activity is built, so they are already in place
		// when the Activity is built.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected Dorrara newDorrara() throws InterruptedException {
		final Dorrara dorrara = new Dorrara(activity, APP_ID, "test-key", SECRET, false);
		// Both caches are awaited. A test that counts fetch requests right after this call
		// therefore sees both of them.
		WebBrowser.await(() -> dorrara.isPaymentInfoSharePrefSet() && dorrara.isPaymentItemInfoSharePrefSet());
		return dorrara;
	}

	/** A game logged in through the web dialog, as a guest. */
	protected Dorrara loggedIn(Result login) throws Exception {
		Dorrara dorrara = newDorrara();
		dorrara.authorize(login);
		WebBrowser.finishLatestDialog();
		return dorrara;
	}

	/**
	 * Counts requests that contain the text anywhere, so "player_id=p9" also matches inside a
	 * query or body.
	 */
	protected int requests(String part) {
		int count = 0;
		for (String request : server.getRequests()) {
			if (request.contains(part)) count++;
		}
		return count;
	}

	public static class Result implements Dorrara.DialogListener {
		public Bundle values;
		public DorraraError error;
		/**
		 * Completions and cancels are counted, so a test can check how many times each happened.
		 */
		public int completed, cancelled;

		public void onComplete(Bundle values) {
			this.values = values;
			completed++;
		}

		public void onError(DorraraError error) {
			// Errors keep only the last one and are not counted.
			this.error = error;
		}

		public void onCancel() {
			cancelled++;
		}
	}
}
