package com.solrafen.snappii.paypal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.controls.ShippingElement;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * An app's PayPal settings: sandbox or live (with the live app id), the shipping rules and the
 * tax rules that price an order by the buyer's country and province.
 */
public class PaypalSettings {
    public static final String SHIPPING_TYPE_PERCENT = "percent";

    private final boolean sandbox;
    private final String liveAppId;
    private final List<ShippingElement> shipping;
    private final List<TaxRule> taxes;

    private PaypalSettings(boolean sandbox, String liveAppId, List<ShippingElement> shipping, List<TaxRule> taxes) {
        this.sandbox = sandbox;
        this.liveAppId = liveAppId;
        this.shipping = shipping;
        this.taxes = taxes;
    }

    /**
     * Reads {"sandbox":true,"liveAppId":"..","shipping":[ShippingElement JSON...],
     * "taxes":[{"countryCode":"US","provinceCode":"CA","taxRate":"7.5"}...]}. Missing keys give
     * sandbox, an empty live id and no rules.
     */
    public static PaypalSettings fromJson(JsonObject json) {
        boolean sandbox = !json.has("sandbox") || json.get("sandbox").getAsBoolean();
        String liveAppId = json.has("liveAppId") ? json.get("liveAppId").getAsString() : "";

        List<ShippingElement> shipping = new ArrayList<ShippingElement>();
        if (json.has("shipping")) {
            for (JsonElement element : json.getAsJsonArray("shipping")) {
                shipping.add(ShippingElement.GetFromJson(element.getAsJsonObject()));
            }
        }

        List<TaxRule> taxes = new ArrayList<TaxRule>();
        if (json.has("taxes")) {
            JsonArray taxArray = json.getAsJsonArray("taxes");
            for (JsonElement element : taxArray) {
                JsonObject tax = element.getAsJsonObject();
                taxes.add(new TaxRule(tax.get("countryCode").getAsString(),
                        tax.has("provinceCode") ? tax.get("provinceCode").getAsString() : "",
                        tax.get("taxRate").getAsString()));
            }
        }
        return new PaypalSettings(sandbox, liveAppId, shipping, taxes);
    }

    public boolean isSandbox() {
        return sandbox;
    }

    public String getLiveAppId() {
        return liveAppId;
    }

    /**
     * Shipping for an order of the given amount to the country: the first rule of that country
     * (or of any country, when the rule's country is empty) whose price range holds the amount.
     * A "percent" rule charges its price as a percentage of the amount, any other a fixed price.
     * 0 when no rule matches or the amount is not a number.
     */
    public double getShippingByCountryCode(String countryCode, String amount) {
        double orderAmount = parseNumber(amount, -1);
        if (orderAmount < 0) {
            return 0;
        }
        for (ShippingElement rule : shipping) {
            if (!matches(rule.getCountryCode(), countryCode)) {
                continue;
            }
            double begin = parseNumber(rule.getBeginPriceRange(), 0);
            double end = parseNumber(rule.getEndPriceRange(), Double.MAX_VALUE);
            if (orderAmount >= begin && orderAmount <= end) {
                double price = parseNumber(rule.getShippingPrice(), 0);
                return SHIPPING_TYPE_PERCENT.equalsIgnoreCase(rule.getShippingType()) ? orderAmount * price / 100 : price;
            }
        }
        return 0;
    }

    /**
     * Tax on the subtotal: the rate of the first rule for the country and province (a rule
     * without a province covers the whole country). 0 when no rule matches or the subtotal is not
     * a number.
     */
    public double getTaxByCountryCode(String countryCode, String provinceCode, String subTotal) {
        double amount = parseNumber(subTotal, -1);
        if (amount < 0) {
            return 0;
        }
        for (TaxRule rule : taxes) {
            if (matches(rule.countryCode, countryCode) && matches(rule.provinceCode, provinceCode)) {
                return amount * parseNumber(rule.taxRate, 0) / 100;
            }
        }
        return 0;
    }

    private static boolean matches(String ruleValue, String value) {
        return StringUtils.isBlank(ruleValue) || ruleValue.equalsIgnoreCase(value);
    }

    private static double parseNumber(String text, double defaultValue) {
        if (StringUtils.isBlank(text)) {
            return defaultValue;
        }
        try {
            return Double.parseDouble(text.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Tax rate in percent for a country, or for one of its provinces.
     */
    private static class TaxRule {
        private final String countryCode;
        private final String provinceCode;
        private final String taxRate;

        TaxRule(String countryCode, String provinceCode, String taxRate) {
            this.countryCode = countryCode;
            this.provinceCode = provinceCode;
            this.taxRate = taxRate;
        }
    }
}
