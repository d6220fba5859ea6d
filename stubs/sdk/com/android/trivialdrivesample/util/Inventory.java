// Stand-in for the Play billing helper's Inventory: the owned purchases and the products asked for.
package com.android.trivialdrivesample.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Inventory {
    private final List<Purchase> purchases;
    private final HashMap<String, SkuDetails> skuDetails;

    /**
     * Takes its lists here, where the helper's Inventory starts empty and IabHelper fills it.
     */
    Inventory(List<Purchase> purchases, HashMap<String, SkuDetails> skuDetails) {
        this.purchases = purchases;
        this.skuDetails = skuDetails;
    }

    public Purchase getPurchase(String sku) {
        for (Purchase purchase : purchases) {
            if (purchase.getSku().equals(sku)) return purchase;
        }
        return null;
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(purchases);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }
}
