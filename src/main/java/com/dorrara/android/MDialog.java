/*
 * Shows a full-screen, title-less dialog holding a WebView with JavaScript on. Its client watches
 * every navigation and turns the first one that reaches the redirect address into exactly one
 * listener call. A cancel, for example from Back, takes that single call instead.
 */
package com.dorrara.android;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The SDK's web dialog: opens url in a WebView; the address that starts with
 * Dorrara.REDIRECT_URL ends it with the values it carries. Back is a cancel.
 */
public class MDialog extends Dialog {
	private final Dorrara.DialogListener mListener;
	private final WebView mWebView;
	private boolean mEnded = false;

	@SuppressLint("SetJavaScriptEnabled")
	public MDialog(Dorrara dorrara, String url, Dorrara.DialogListener listener) {
		super(dorrara.getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mListener = listener;
		mWebView = new WebView(getContext());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new DialogWebViewClient());
		setContentView(mWebView);
		// The cancel path marks the dialog ended before reporting, so a redirect arriving
		// afterwards is swallowed without a second callback.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				end();
				mListener.onCancel();
			}
		});
		// The URL is loaded only after the client is set, so the client sees the very first
		// navigation.
		mWebView.loadUrl(url);
	}

	/**
	 * Returns true only on the first call. Both the cancel path and the redirect path go through
	 * it, so the listener fires at most once per dialog.
	 */
	private boolean end() {
		boolean first = !mEnded;
		mEnded = true;
		return first;
	}

	class DialogWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (!url.startsWith(Dorrara.REDIRECT_URL)) {
				// Returning false lets the WebView load any other address itself.
				return false;
			}
			if (end()) {
				dismiss();
				Bundle values = Util.parseUrl(url);
				String error = values.getString("error");
				if (error == null) {
					mListener.onComplete(values);
				} else if (error.equals("login_denied") || error.equals("access_denied")) {
					mListener.onCancel();
				} else {
					mListener.onError(new DorraraError(error));
				}
			}
			return true;
		}
	}
}
