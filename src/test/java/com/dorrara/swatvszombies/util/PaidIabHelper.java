/*
 * Every billing call in this helper calls its listener before it returns, so callers see results
 * with no thread or activity involved. queryFails and consumeFails switch the answer to a failure
 * code, and own() fills the inventory that queries return.
 */
package com.dorrara.swatvszombies.util;

import android.app.Activity;
import android.content.Context;

/** Tests only: a billing helper whose purchases are paid, with an inventory the test fills. */
public class PaidIabHelper extends IabHelper {
	public final Inventory inventory = new Inventory();
	public boolean queryFails = false, consumeFails = false;
	public int activityResults = 0;

	public PaidIabHelper(Context context) {
		super(context, "TEST_KEY");
	}

	public void own(String sku) {
		// The purchase JSON holds the sku as productId; owning the same sku twice replaces the
		// earlier entry.
		inventory.mPurchaseMap.put(sku, new Purchase(sku, "order-" + sku, "{\"productId\":\"" + sku + "\"}"));
	}

	@Override
	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(new IabResult(queryFails ? 6 : BILLING_RESPONSE_RESULT_OK, "Inventory"), inventory);
	}

	@Override
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		// Sets the base field mRequestCode to the passed code, then reports a paid purchase at
		// once.
		mRequestCode = requestCode;
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Paid"),
				new Purchase(sku, "order-" + sku, "{\"productId\":\"" + sku + "\"}"));
	}

	@Override
	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		listener.onConsumeFinished(purchase, new IabResult(consumeFails ? 8 : BILLING_RESPONSE_RESULT_OK, "Consumed"));
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		// Counts every call, whatever the request code, before passing it to IabHelper.
		activityResults++;
		return super.handleActivityResult(requestCode, resultCode, data);
	}
}
