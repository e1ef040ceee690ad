package com.solrafen.snappii.iap;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;

import org.apache.commons.lang3.StringUtils;

/**
 * Answers subscription questions from the purchases the store reported
 * (SnappiiApplication.getPurchasesInfo()) for the products of the app's PurchaseConfig. This build
 * has no store billing, so no purchase is reported and every subscription counts as not
 * purchased.
 */
public class PurchaseHelper {

    public enum SubscriptionStatus {
        PURCHASED,
        CANCELED,
        REFUNDED,
        EXPIRED,
        NOT_PURCHASED
    }

    public static boolean isYearSubscriptionPurchased() {
        PurchaseConfig purchaseConfig = getPurchaseConfig();
        return purchaseConfig != null && getStatus(purchaseConfig.getYearlySubscription()) == SubscriptionStatus.PURCHASED;
    }

    public static boolean isMonthSubscriptionPurchased() {
        PurchaseConfig purchaseConfig = getPurchaseConfig();
        return purchaseConfig != null && getStatus(purchaseConfig.getMonthlySubscription()) == SubscriptionStatus.PURCHASED;
    }

    /**
     * PURCHASED when either subscription is purchased; otherwise the first other reported status
     * (yearly before monthly), e.g. EXPIRED; NOT_PURCHASED when nothing is reported. Never null.
     */
    public static SubscriptionStatus getSubscriptionStatus() {
        PurchaseConfig purchaseConfig = getPurchaseConfig();
        if (purchaseConfig == null) {
            return SubscriptionStatus.NOT_PURCHASED;
        }
        SubscriptionStatus yearly = getStatus(purchaseConfig.getYearlySubscription());
        SubscriptionStatus monthly = getStatus(purchaseConfig.getMonthlySubscription());
        if (yearly == SubscriptionStatus.PURCHASED || monthly == SubscriptionStatus.PURCHASED) {
            return SubscriptionStatus.PURCHASED;
        }
        return yearly != SubscriptionStatus.NOT_PURCHASED ? yearly : monthly;
    }

    private static PurchaseConfig getPurchaseConfig() {
        Config config = SnappiiApplication.getConfig();
        return config == null ? null : config.getPurchaseConfig();
    }

    private static SubscriptionStatus getStatus(String productId) {
        PurchasesInfo purchasesInfo = SnappiiApplication.getInstance().getPurchasesInfo();
        if (purchasesInfo == null || StringUtils.isBlank(productId)) {
            return SubscriptionStatus.NOT_PURCHASED;
        }
        return purchasesInfo.getStatus(productId);
    }
}
