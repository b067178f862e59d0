package com.dorrara.swatvszombies.util;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the Play billing helper's inventory: the purchases owned, by sku. */
public class Inventory {
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}
}
