/*
 * Wraps the payment server for one player, whose identity is sent as "snid". The pay page opens in
 * an MDialog, whose results are passed on to a Payment.Callback. A code the player types is
 * redeemed by an AsyncRequest, and onPostExecute sorts its JSON reply into complete or error.
 * verifyTransaction is static and takes its own base URL, so it ignores the sandbox setting of any
 * instance.
 */
package com.dorrara.android.payment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import com.dorrara.android.AsyncRequest;
import com.dorrara.android.Dorrara;
import com.dorrara.android.DorraraError;
import com.dorrara.android.MDialog;
import com.dorrara.android.Util;
import com.dorrara.android.language.MText;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payment server's pay page and code redemption for one player (userIdentity), and the
 * verification of a finished transaction.
 */
public class Payment {
	private static final String TAG = "Payment";
	public static final String CallBackType_Normal = "0";

	public static final String BASE_URL = "https://payment.gamesdk.example/";
	public static final String BASE_URL_SANDBOX = "https://payment-test.gamesdk.example/";

	private Dorrara mDorrara;
	private String mUserIdentity;
	/**
	 * This is read on every getUrl call, so a change affects only requests made afterwards.
	 */
	private boolean mIsSandBox = false;

	public interface Callback {
		void onComplete(Bundle values);

		void onError(String errorId, String msg);

		void onCancel();
	}

	public Payment(Dorrara dorrara, String userIdentity) {
		mDorrara = dorrara;
		mUserIdentity = userIdentity;
	}

	public void setIsSandBox(boolean isSandBox) {
		mIsSandBox = isSandBox;
	}

	private String getUrl(String action) {
		return (mIsSandBox ? BASE_URL_SANDBOX : BASE_URL) + mDorrara.getAppId() + "/payment/" + action;
	}

	/** Opens the pay page for one item; it ends on Dorrara.REDIRECT_URL like MDialog. */
	public void showPayDialog(final String callbackType, String saleGroupId, String saleGoodsId, final Callback callback) {
		Bundle params = new Bundle();
		params.putString("snid", mUserIdentity);
		params.putString("sale_group_id", saleGroupId);
		params.putString("sale_goods_id", saleGoodsId);
		params.putString("lang", mDorrara.getLocale());
		params.putString("callback_type", callbackType);
		// The query string holds the player, the group, the goods, the language and the callback
		// type; the page's redirect values come back through MDialog's parsing.
		new MDialog(mDorrara, getUrl("pay") + "?" + Util.encodeUrl(params), new Dorrara.DialogListener() {
			public void onComplete(Bundle values) {
				// The callback type is put back into the values, so the caller can tell what kind
				// of purchase finished without tracking it.
				values.putString("callback_type", callbackType);
				callback.onComplete(values);
			}

			public void onError(DorraraError error) {
				// DorraraError passes its type to super, so both arguments carry the same code
				// string.
				callback.onError(error.getErrorType(), error.getMessage());
			}

			public void onCancel() {
				callback.onCancel();
			}
		}).show();
	}

	/** Asks the player for a code, which the payment server redeems. */
	public void showEnterCodeDialog(final Callback callback) {
		final EditText input = new EditText(mDorrara.getActivity());
		// The dialog is not cancelable, so it ends only through Confirm or Cancel and the callback
		// always gets one of the two.
		new AlertDialog.Builder(mDorrara.getActivity())
				.setTitle(MText.getText("Dorrara Code"))
				.setMessage(MText.getText("UserId:") + " " + mUserIdentity)
				.setView(input)
				.setPositiveButton(MText.getText("Confirm"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The code is trimmed first, so stray spaces typed around it are not sent.
						redeem(input.getText().toString().trim(), callback);
					}
				})
				.setNegativeButton(MText.getText("Cancel"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						callback.onCancel();
					}
				})
				.setCancelable(false)
				.show();
	}

	private void redeem(String code, final Callback callback) {
		Bundle params = new Bundle();
		params.putString("snid", mUserIdentity);
		params.putString("code", code);
		new AsyncRequest(getUrl("redeem"), Util.Method.post, params) {
			@Override
			protected void onPostExecute(String result) {
				// Null means openUrl threw, which AsyncRequest turns into null, so it is reported
				// as a network error.
				if (result == null) {
					callback.onError("network_error", MText.getText("Network Problem! Please try again later!"));
					return;
				}
				try {
					JSONObject json = new JSONObject(result);
					// A payment_sig in the reply is taken as success, whatever else the reply
					// holds. Success always gets the normal callback type "0".
					if (json.has("payment_sig")) {
						Bundle values = new Bundle();
						values.putString("payment_sig", json.getString("payment_sig"));
						values.putString("callback_type", CallBackType_Normal);
						callback.onComplete(values);
					} else {
						// optString gives "" for a missing field, so a reply without error_id or
						// msg still reaches onError.
						callback.onError(json.optString("error_id"), json.optString("msg"));
					}
				} catch (JSONException e) {
					// A body that is not JSON is passed on whole as the message.
					callback.onError("bad_response", result);
				}
			}
		}.execute();
	}

	/** Tells the payment server, in a request signed with the app's secret, that a transaction arrived. */
	public static void verifyTransaction(String appId, String secret, String snid, String baseUrl, String paymentSig) {
		// Only snid and payment_sig go into the signed part; snid is also sent in plain form
		// beside it.
		Bundle signed = new Bundle();
		signed.putString("snid", snid);
		signed.putString("payment_sig", paymentSig);
		Bundle params = new Bundle();
		params.putString("snid", snid);
		params.putString("signedRequest", Util.generateSignedRequest(signed, secret));
		new AsyncRequest(baseUrl + appId + "/payment/verify", Util.Method.post, params) {
			@Override
			protected void onPostExecute(String result) {
				Util.log(TAG, "verify transaction: " + result);
			}
		}.execute();
	}
}
