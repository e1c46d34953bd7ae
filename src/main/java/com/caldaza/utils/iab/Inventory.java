/*
 * Collects the purchases found by IabHelper's inventory query. Only code in this package can add
 * to it.
 */
package com.caldaza.utils.iab;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchases owned and not yet consumed.
 */
public class Inventory {

    private final List<Purchase> purchases = new ArrayList<>();

    void addPurchase(Purchase purchase) {
        purchases.add(purchase);
    }

    /**
     * A new list on each call, so callers can change it without touching the inventory.
     */
    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(purchases);
    }
}
