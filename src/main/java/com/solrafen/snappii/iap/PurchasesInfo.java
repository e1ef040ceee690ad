package com.solrafen.snappii.iap;

import java.util.HashMap;
import java.util.Map;

/**
 * What the store reported about the user's purchases: a status per product id. A product the
 * store did not report counts as not purchased.
 */
public class PurchasesInfo {
    private final Map<String, PurchaseHelper.SubscriptionStatus> statuses;

    public PurchasesInfo(Map<String, PurchaseHelper.SubscriptionStatus> statuses) {
        this.statuses = new HashMap<String, PurchaseHelper.SubscriptionStatus>(statuses);
    }

    public PurchaseHelper.SubscriptionStatus getStatus(String productId) {
        PurchaseHelper.SubscriptionStatus status = statuses.get(productId);
        return status == null ? PurchaseHelper.SubscriptionStatus.NOT_PURCHASED : status;
    }
}
