package com.raldatro.store;

import com.android.billingclient.api.Purchase;

import java.util.HashMap;
import java.util.Map;

/**
 * Part of the IabHelper STAND-IN: the purchases owned, by product id, as IabHelper reports them
 * (here always none).
 */
public class Inventory {

    final Map<String, Purchase> purchases = new HashMap<>();

    /** The purchase of that product, or null. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
