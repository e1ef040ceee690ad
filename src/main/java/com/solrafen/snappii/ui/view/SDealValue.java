/*
 * Holds one deal parsed from a getDeals JSON answer. The deal's title is kept as the inherited
 * text value, and every other field is a string of its own. getDealsFromJson builds the list in
 * array order. clone copies every field through copyTo and rebinds the copy to a control id. The
 * getters only read the fields back.
 */
package com.solrafen.snappii.ui.view;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A deal (special offer) of the app; its text is the deal's title.
 */
public class SDealValue extends SValue {

    private static final long serialVersionUID = 1L;

    /**
     * Each field starts as "" and is written only by the parser or by copyTo.
     */
    private String dealId = "";
    private String description = "";
    private String image = "";
    private String url = "";
    private String startDate = "";
    private String endDate = "";
    private String couponCode = "";

    /**
     * Reads the getDeals answer {"deals":{"total":N,"deal":[{"id","title","description","image",
     * "url","startDate","endDate","couponCode"}]}}, where "deal" may also be a single object or
     * missing (no deals). Text that is not such JSON throws IllegalArgumentException.
     */
    public static List<SDealValue> getDealsFromJson(String json) {
        List<SDealValue> deals = new ArrayList<SDealValue>();
        try {
            // getJSONObject throws JSONException when "deals" is missing or is not an object, and
            // the catch below turns that into IllegalArgumentException; the JSONObject constructor
            // throws the same way for text that is not JSON.
            JSONObject dealsObject = new JSONObject(json).getJSONObject("deals");
            Object dealElement = dealsObject.opt("deal");
            JSONArray dealArray;
            // A single deal object is wrapped in a one-element array, and a missing or differently
            // typed "deal" becomes an empty array, so the loop handles all three shapes; for
            // example {"deals":{"total":0}} yields an empty list.
            if (dealElement instanceof JSONObject) {
                dealArray = new JSONArray().put(dealElement);
            } else if (dealElement instanceof JSONArray) {
                dealArray = (JSONArray) dealElement;
            } else {
                dealArray = new JSONArray();
            }
            for (int i = 0; i < dealArray.length(); i++) {
                // getJSONObject throws when an array element is not an object, so one bad entry
                // fails the whole answer rather than being skipped.
                JSONObject dealJson = dealArray.getJSONObject(i);
                SDealValue deal = new SDealValue();
                deal.dealId = dealJson.optString("id", "");
                // The title is stored as the inherited text value, which getTitle reads back.
                deal.setTextValue(dealJson.optString("title", ""));
                deal.description = dealJson.optString("description", "");
                deal.image = dealJson.optString("image", "");
                deal.url = dealJson.optString("url", "");
                deal.startDate = dealJson.optString("startDate", "");
                deal.endDate = dealJson.optString("endDate", "");
                deal.couponCode = dealJson.optString("couponCode", "");
                deals.add(deal);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("Not a deals answer: " + json, e);
        }
        return deals;
    }

    /**
     * Calls the parent copyTo first so the inherited state, the title included, is copied, then
     * the deal fields; the copy and the original then refer to the same immutable String objects.
     */
    protected void copyTo(SDealValue result) {
        super.copyTo(result);
        result.dealId = dealId;
        result.description = description;
        result.image = image;
        result.url = url;
        result.startDate = startDate;
        result.endDate = endDate;
        result.couponCode = couponCode;
    }

    @Override
    public SDealValue clone(String controlId) {
        // Builds a new deal instead of using Object.clone and copies every field, then sets the
        // control id last, so the copy is bound to the given control whatever id copyTo carried
        // over.
        SDealValue clone = new SDealValue();
        copyTo(clone);
        clone.setControlId(controlId);
        return clone;
    }

    public String getDealId() {
        return dealId;
    }

    public String getTitle() {
        return getTextValue();
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public String getUrl() {
        return url;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getCouponCode() {
        return couponCode;
    }
}
