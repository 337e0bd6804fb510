/*
 * Stand-in for Amazon in-app purchasing v1's ItemDataResponse, which no registry serves: the
 * answer to PurchasingManager.initiateItemDataRequest, the known items keyed by SKU.
 */
package com.amazon.inapp.purchasing;

import java.util.Map;

public class ItemDataResponse {
    public enum ItemDataRequestStatus { SUCCESSFUL, FAILED }

    private final ItemDataRequestStatus status;
    private final Map<String, Item> itemData;

    ItemDataResponse(ItemDataRequestStatus status, Map<String, Item> itemData) {
        this.status = status;
        this.itemData = itemData;
    }

    public ItemDataRequestStatus getItemDataRequestStatus() {
        return status;
    }

    public Map<String, Item> getItemData() {
        return itemData;
    }
}
