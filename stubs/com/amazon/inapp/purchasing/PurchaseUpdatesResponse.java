/*
 * Stand-in for Amazon in-app purchasing v1's PurchaseUpdatesResponse, which no registry serves:
 * the answer to PurchasingManager.initiatePurchaseUpdatesRequest, the user's receipts since an offset.
 */
package com.amazon.inapp.purchasing;

import java.util.Set;

/**
 * Holds a purchase updates answer: user, status, receipts, revoked SKUs, offset and whether more
 * remain; getters return stored values unchanged.
 */
public class PurchaseUpdatesResponse {
    public enum PurchaseUpdatesRequestStatus { SUCCESSFUL, FAILED }

    private final String userId;
    private final PurchaseUpdatesRequestStatus status;
    private final Set<Receipt> receipts;
    private final Set<String> revokedSkus;
    private final Offset offset;
    private final boolean more;

    PurchaseUpdatesResponse(String userId, PurchaseUpdatesRequestStatus status, Set<Receipt> receipts,
            Set<String> revokedSkus, Offset offset, boolean more) {
        this.userId = userId;
        this.status = status;
        this.receipts = receipts;
        this.revokedSkus = revokedSkus;
        this.offset = offset;
        this.more = more;
    }

    public String getUserId() {
        return userId;
    }

    public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
        return status;
    }

    public Set<Receipt> getReceipts() {
        return receipts;
    }

    public Set<String> getRevokedSkus() {
        return revokedSkus;
    }

    public boolean isMore() {
        return more;
    }

    public Offset getOffset() {
        return offset;
    }
}
