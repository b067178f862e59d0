/*
 * Keeps the sku, order id and purchase JSON exactly as given, without parsing or checking them.
 */
package com.dorrara.swatvszombies.util;

/** Stand-in for the Play billing helper's purchase record. */
public class Purchase {
	String mSku;
	String mOrderId;
	String mOriginalJson;

	public Purchase(String sku, String orderId, String originalJson) {
		mSku = sku;
		mOrderId = orderId;
		mOriginalJson = originalJson;
	}

	public String getSku() {
		return mSku;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String toString() {
		return "PurchaseInfo:" + mOriginalJson;
	}
}
