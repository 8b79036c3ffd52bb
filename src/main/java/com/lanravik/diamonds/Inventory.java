package com.lanravik.diamonds;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases a query found, by item id.
 */
final class Inventory {
    /**
     * Keyed by sku, so one entry per item.
     */
    private final Map<String, Purchase> purchases = new HashMap<>();

    /**
     * @return The purchase of the item, or null when the item is not owned.
     */
    Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addPurchase(Purchase purchase) {
        // A later purchase of the same sku replaces the earlier one.
        purchases.put(purchase.sku, purchase);
    }
}
