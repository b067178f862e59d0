package com.dorrara.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

/**
 * The browser's part under Robolectric, where a WebView loads nothing: fetches the page that the
 * latest dialog's WebView opened and hands its WebViewClient the address the server redirects to.
 */
public final class WebBrowser {
	private WebBrowser() {
	}

	/** Returns the address the page redirected to. */
	public static String finishLatestDialog() throws Exception {
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView webView = findWebView(dialog.getWindow().getDecorView());
		String url = shadowOf(webView).getLastLoadedUrl();
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setInstanceFollowRedirects(false);
		String location = connection.getHeaderField("Location");
		connection.disconnect();
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location);
		return location;
	}

	public static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = findWebView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Runs the main looper until the condition holds: background requests post their results there. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
