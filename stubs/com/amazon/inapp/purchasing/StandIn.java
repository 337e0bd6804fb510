/*
 * Hooks of the Amazon in-app purchasing v1 stand-in that the project never calls: the start
 * example and tests fill the catalogue and let a purchase go through here.
 */
package com.amazon.inapp.purchasing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class StandIn {
    static final Map<String, Item> items = new HashMap<>();
    static final Set<String> purchasable = new HashSet<>();
    static final List<Receipt> owned = new ArrayList<>();

    private StandIn() {
    }

    /** Puts an item in the store's catalogue, so item data requests for its SKU answer it. */
    public static void addItem(String sku, Item.ItemType type, String title, String price) {
        items.put(sku, new Item(sku, type, title, price));
    }

    /**
     * Lets the next purchase of a catalogued SKU succeed: it answers SUCCESSFUL with a receipt,
     * which purchase updates then return among the user's receipts.
     */
    public static void setPurchasable(String sku) {
        purchasable.add(sku);
    }

    /** Empties the catalogue and the user's receipts and forgets the registered observer. */
    public static void reset() {
        items.clear();
        purchasable.clear();
        owned.clear();
        PurchasingManager.observer = null;
    }
}
