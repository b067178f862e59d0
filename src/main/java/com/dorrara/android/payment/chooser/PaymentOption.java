/*
 * Builds the "Pay via:" list for one item from the payment info cached in shared preferences. When
 * that cache is missing, the first call starts a fetch and returns; per the code's own comment,
 * the fetch calls showDialog again once the cache is written. Each method name becomes a
 * ListButton, and the list index picked is passed back to the matching button.
 */
package com.dorrara.android.payment.chooser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.dorrara.android.Dorrara;
import com.dorrara.android.language.MText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "Pay via:" chooser for one item: a ListButton per payment method that the cached payment
 * info (Dorrara.KEY_JSON, {"items": {itemId: [method, ...]}}) gives for it.
 */
public class PaymentOption {
	private Activity mActivity;
	private Dorrara mDorrara;
	private String mUserIdentity;
	private String mItemId;
	private boolean mConsumable;
	private Dorrara.DialogListener mListener;
	/**
	 * Limits each instance to one fetch, so a cache that is still empty afterwards shows a message
	 * instead of fetching again without end.
	 */
	private boolean mFetched = false;

	public PaymentOption(Activity act, Dorrara dorrara, String userIdentity, String itemId,
			boolean consumable, Dorrara.DialogListener listener) {
		mActivity = act;
		mDorrara = dorrara;
		mUserIdentity = userIdentity;
		mItemId = itemId;
		mConsumable = consumable;
		mListener = listener;
	}

	public void showDialog() {
		if (!mDorrara.isPaymentInfoSharePrefSet()) {
			if (!mFetched) {
				// The fetch calls showDialog again once the cache is written.
				mFetched = true;
				mDorrara.getPaymentInfo(true, this);
			} else {
				showMessage("no payment method is supported");
			}
			return;
		}
		final List<ListButton> buttons = new ArrayList<ListButton>();
		try {
			// A missing cache string defaults to "{}", which has no "items" and leads to "item not
			// found".
			JSONObject items = new JSONObject(mActivity.getSharedPreferences(Dorrara.PAYMENT_SHAREDPREF_KEY,
					Context.MODE_PRIVATE).getString(Dorrara.KEY_JSON, "{}")).optJSONObject("items");
			if (items == null || !items.has(mItemId)) {
				showMessage("item not found");
				return;
			}
			JSONArray methods = items.getJSONArray(mItemId);
			// Example: {"items":{"gold_120":["googlewallet","paypal"]}} with item gold_120 gives
			// two buttons, in that order.
			for (int i = 0; i < methods.length(); i++) {
				buttons.add(new ListButton(mActivity, mDorrara, methods.getString(i), mUserIdentity, mItemId,
						mConsumable, mListener));
			}
		} catch (JSONException e) {
			// After a JSON error the buttons already built are kept; if there are none, the empty
			// check below shows the message.
			e.printStackTrace();
		}
		if (buttons.isEmpty()) {
			showMessage("no payment method is supported");
			return;
		}
		String[] names = new String[buttons.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = buttons.get(i).getName();
		}
		new AlertDialog.Builder(mActivity).setTitle(MText.getText("Pay via:"))
				.setItems(names, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which is the index into names, and names were built in the same order as
						// buttons.
						buttons.get(which).callback();
					}
				}).show();
	}

	/**
	 * The message goes through MText, so it is shown translated; Confirm has no listener and only
	 * closes the dialog.
	 */
	private void showMessage(String message) {
		new AlertDialog.Builder(mActivity).setMessage(MText.getText(message))
				.setPositiveButton(MText.getText("Confirm"), null).show();
	}
}
