package com.solrafen.snappii.iap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The in-app subscription products an app offers: the store product ids of its monthly and
 * yearly subscription (either may be empty).
 */
public class PurchaseConfig {
    private final String monthlySubscription;
    private final String yearlySubscription;

    public PurchaseConfig(String monthlySubscription, String yearlySubscription) {
        this.monthlySubscription = monthlySubscription == null ? "" : monthlySubscription;
        this.yearlySubscription = yearlySubscription == null ? "" : yearlySubscription;
    }

    /**
     * Reads {"monthlySubscription":"product id","yearlySubscription":"product id"}; a missing key
     * gives "".
     */
    public static PurchaseConfig fromJson(JsonObject json) {
        return new PurchaseConfig(getString(json, "monthlySubscription"), getString(json, "yearlySubscription"));
    }

    private static String getString(JsonObject json, String key) {
        JsonElement element = json.get(key);
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    public String getMonthlySubscription() {
        return monthlySubscription;
    }

    public String getYearlySubscription() {
        return yearlySubscription;
    }
}
