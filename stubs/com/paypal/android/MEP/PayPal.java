// Stand-in for com.paypal.android.MEP.PayPal of the PayPal mobile payments library (no registry serves
// it): the billing host. It keeps the settings the app gives it; no payment is ever made through it,
// so nothing is ever reported as paid.
package com.paypal.android.MEP;

import android.content.Context;

public class PayPal {
    public static final int ENV_LIVE = 0;
    public static final int ENV_SANDBOX = 1;

    private final String appId;
    private final int environment;
    private boolean shippingEnabled;
    private String language = "en_US";
    private boolean dynamicAmountCalculationEnabled;

    private PayPal(String appId, int environment) {
        this.appId = appId;
        this.environment = environment;
    }

    /**
     * A PayPal session for the app id in the given environment (ENV_LIVE or ENV_SANDBOX).
     */
    public static PayPal initWithAppID(Context context, String appId, int environment) {
        if (environment != ENV_LIVE && environment != ENV_SANDBOX) {
            throw new IllegalArgumentException("Unknown PayPal environment " + environment);
        }
        return new PayPal(appId, environment);
    }

    public boolean getShippingEnabled() {
        return shippingEnabled;
    }

    public void setShippingEnabled(boolean shippingEnabled) {
        this.shippingEnabled = shippingEnabled;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setDynamicAmountCalculationEnabled(boolean enabled) {
        this.dynamicAmountCalculationEnabled = enabled;
    }
}
