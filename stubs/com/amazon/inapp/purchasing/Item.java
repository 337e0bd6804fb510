/*
 * Stand-in for Amazon in-app purchasing v1's Item, which no registry serves: one catalogue entry
 * (made by StandIn.addItem).
 */
package com.amazon.inapp.purchasing;

public class Item {
    public enum ItemType { CONSUMABLE, ENTITLED, SUBSCRIPTION }

    private final String sku;
    private final ItemType itemType;
    private final String title;
    private final String price;

    Item(String sku, ItemType itemType, String title, String price) {
        this.sku = sku;
        this.itemType = itemType;
        this.title = title;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    ItemType getItemType() {
        return itemType;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }
}
