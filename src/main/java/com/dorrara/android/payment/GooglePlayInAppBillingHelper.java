/*
 * Runs one Google Play in-app purchase and reports it to the payment server. The constructor
 * requires Dorrara's base64 public key, builds an IabHelper on Dorrara's activity and registers
 * itself with Dorrara so activity results can come back through handleActivityResult. startFlow
 * sets up billing and then launches the purchase. A successful purchase is consumed, and a
 * successful consume posts the order id and SKU, signed with the secret key, to the server.
 * Failures at setup, purchase or consume, and a null server reply, go to the dialog listener's
 * onError; a non-null reply goes to onComplete.
 */
package com.dorrara.android.payment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dorrara.android.AsyncRequest;
import com.dorrara.android.Dorrara;
import com.dorrara.android.DorraraError;
import com.dorrara.android.Util;
import com.dorrara.swatvszombies.util.IabHelper;
import com.dorrara.swatvszombies.util.IabResult;
import com.dorrara.swatvszombies.util.Purchase;

public class GooglePlayInAppBillingHelper {
	private static final String TAG = "GooglePlayBillingHelper";
	/**
	 * dispose sets this to null, and startFlow checks for that, so a disposed helper cannot start
	 * a new flow.
	 */
	IabHelper mHelper;
	private Dorrara mDorrara;
	private String mSnid;
	private Dorrara.DialogListener mDialogListener;

	public GooglePlayInAppBillingHelper(Dorrara dorrara, String snid,
			Dorrara.DialogListener listener) {
		// Checked before any field is set, so a missing key throws IllegalArgumentException and
		// the helper never reaches Dorrara.
		String base64PublicKey = dorrara.getBase64PublicKey();
		if (TextUtils.isEmpty(base64PublicKey)) {
			throw new IllegalArgumentException(
					"base64PublicKey is empty, please user Dorrara.setBase64PublicKey() set");
		}

		mDorrara = dorrara;
		mSnid = snid;
		mDialogListener = listener;

		mHelper = new IabHelper(mDorrara.getActivity(), base64PublicKey);
		// Registration is done last, so only a helper that holds a key is registered with
		// Dorrara.
		mDorrara.setGooglePlayInAppBillingHelper(this);
	}

	/**
	 * Billing setup runs asynchronously on each call, and the purchase is launched only from its
	 * callback after a successful result.
	 */
	public void startFlow(final String sku, final OnFinishedListener listener) {
		if (mHelper == null) {
			Util.log(TAG, "can not start folw, because this has disposed");
			return;
		}

		Util.log(TAG, "start payment flow");
		Util.log(TAG, "start setup");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Util.log(TAG, "finished setup: " + result);
				if (result.isSuccess()) {
					Util.log(TAG, "launch purchase flow");
					// The result is matched on this request code when it returns through
					// Dorrara.handleActivityResult.
					mHelper.launchPurchaseFlow(
							mDorrara.getActivity(), sku, Dorrara.REQUEST_CODE_GOOGLE_BILLING,
							mIabPurchaseFinishedListener);
				} else {
					if (mDialogListener != null) {
						mDialogListener.onError(new DorraraError(result
								.getMessage()));
					}
				}
			}
		});
	}

	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Delegates to IabHelper and returns its boolean unchanged.
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	public void dispose() {
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mIabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Util.log(TAG, "finished purchase flow: " + result);
			if (result.isSuccess()) {
				Util.log(TAG, "start consume");
				// Consuming lets the same SKU be bought again; the server post waits until the
				// consume succeeds.
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			} else {
				if (mDialogListener != null) {
					mDialogListener.onError(new DorraraError(
							result.getMessage()));
				}
			}
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			// A failed consume goes to mDialogListener's onError and skips the server post.
			if (result.isSuccess()) {
				Util.log(TAG, "finished consume: " + result);
				postToPaymentServer(purchase);
			} else if (mDialogListener != null) {
				mDialogListener.onError(new DorraraError(result.getMessage()));
			}

		}
	};
	
	public static interface OnFinishedListener{
		void onFinished();
	}

	/***
	 * Post Result to the Payment Server
	 */
	private void postToPaymentServer(Purchase purchase) {
		Util.log(TAG, "start post result to Dorrara server");
		// set parameter
		Bundle SignedRequestParams = new Bundle();
		// Only the order id and the SKU go into the signed payload.
		SignedRequestParams.putString("orderId", purchase.getOrderId());
		SignedRequestParams.putString("productId", purchase.getSku());

		// generate signed request string
		String SignedRequest = Util.generateSignedRequest(SignedRequestParams,
				mDorrara.getSecretKey());

		// construct URL
		String url = (Dorrara.paymentSandBox ? "https://payment-test.paysvc.example/"
				: "https://payment-m.paysvc.example/")
				+ mDorrara.getAppId()
				+ "/googlewallet/record";
		// set parameter
		Bundle params = new Bundle();
		// The URL host is chosen by Dorrara.paymentSandBox and the path is built from the app id.
		// snid is sent next to the signed request, not inside it.
		params.putString("snid", mSnid);
		params.putString("signedRequest", SignedRequest);

		// request
		new AsyncRequest(url, Util.Method.post, params) {
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				Util.log(TAG, "response from Dorrara payment server : "
						+ result);
				// A null result gives onError. Otherwise the raw response is passed on as
				// payment_sig.
				if (result == null) {
					if (mDialogListener != null) {
						mDialogListener.onError(new DorraraError("network_error"));
					}
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("payment_sig", result);
					// Payment.CallBackType_Normal marks this result as an ordinary completed
					// payment for the listener.
					bundle.putString("callback_type", Payment.CallBackType_Normal);
					if (mDialogListener != null) {
						mDialogListener.onComplete(bundle);
					}
				}
			}
		}.execute();
	}
}
