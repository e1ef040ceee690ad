/*
 * Turns the XML answer of getBusinesses into Business objects and their addresses, wrapped in a
 * BusinessList. getBusinessesFromXml makes one XMLWrapper.parseXml pass over the business elements
 * to read the text fields. For each business it then makes a second pass, addressed by that
 * business's 1-based position, to read only its address elements. Text values fall back to "" and
 * are trimmed, while the coordinates must parse as doubles. The getters then expose the values to
 * the nearby and search controls.
 */
package com.solrafen.snappii.config.controls;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * A place found by a nearby or search control: a business from the backend or from Google, or a
 * web search result (then only name, description and url are set).
 */
public class Business implements Serializable {
    private String id = "";
    private String name = "";
    private String description = "";
    private String url = "";
    private String phone = "";
    private String image = "";
    private String googleReference = "";
    /**
     * Starts empty and has no setter, so a business without address elements keeps an empty list,
     * never null.
     */
    private List<Address> addresses = new ArrayList<Address>();

    /**
     * Reads the getBusinesses answer:
     * {@code <businesses><business><id/><name/><description/><url/><phone/><image/>
     * <address><street/><city/><state/><zip/><country/><latitude/><longitude/></address>...
     * </business>...</businesses>}. A business may have several addresses; an address without
     * numeric coordinates, or text that is not XML, throws.
     */
    public static BusinessList getBusinessesFromXml(String xml) {
        // Each rule pairs a row key with a child element name; the two names are identical here,
        // so the row.get calls below use the element names.
        Map<String, String> rules = new HashMap<String, String>();
        rules.put("id", "id");
        rules.put("name", "name");
        rules.put("description", "description");
        rules.put("url", "url");
        rules.put("phone", "phone");
        rules.put("image", "image");

        Map<String, String> addressRules = new HashMap<String, String>();
        addressRules.put("street", "street");
        addressRules.put("city", "city");
        addressRules.put("state", "state");
        addressRules.put("zip", "zip");
        addressRules.put("country", "country");
        addressRules.put("latitude", "latitude");
        addressRules.put("longitude", "longitude");

        List<Business> businesses = new ArrayList<Business>();
        int index = 1; // XPath positions are 1-based
        for (Map value : XMLWrapper.parseXml(xml, "businesses/business", rules)) {
            Map<String, String> row = (Map<String, String>) value;
            Business business = new Business();
            // defaultString turns an absent value into "" before trim, so a business lacking, say,
            // a phone element gets "" instead of throwing.
            business.setId(StringUtils.defaultString(row.get("id")).trim());
            business.setName(StringUtils.defaultString(row.get("name")).trim());
            business.setDescription(StringUtils.defaultString(row.get("description")).trim());
            business.setUrl(StringUtils.defaultString(row.get("url")).trim());
            business.setPhone(StringUtils.defaultString(row.get("phone")).trim());
            business.setImage(StringUtils.defaultString(row.get("image")).trim());

            // The parentheses make the position count over every business element in the document,
            // matching index; for example, index 2 picks only the addresses nested under the
            // second business.
            for (Map addressValue : XMLWrapper.parseXml(xml, "(businesses/business)[" + index + "]/address", addressRules)) {
                Map<String, String> addressRow = (Map<String, String>) addressValue;
                Address address = new Address();
                address.setStreet(StringUtils.defaultString(addressRow.get("street")).trim());
                address.setCity(StringUtils.defaultString(addressRow.get("city")).trim());
                address.setState(StringUtils.defaultString(addressRow.get("state")).trim());
                address.setZip(StringUtils.defaultString(addressRow.get("zip")).trim());
                address.setCountry(StringUtils.defaultString(addressRow.get("country")).trim());
                // Coordinates get no default: a missing latitude makes trim throw a
                // NullPointerException, and non-numeric text makes parseDouble throw a
                // NumberFormatException, ending the whole parse.
                address.setLatitude(Double.parseDouble(addressRow.get("latitude").trim()));
                address.setLongitude(Double.parseDouble(addressRow.get("longitude").trim()));
                business.getAddresses().add(address);
            }
            businesses.add(business);
            // Must advance once per outer row, after its address query, or the next business would
            // be paired with the wrong addresses.
            index++;
        }
        return new BusinessList(businesses);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /**
     * The Google Places reference that place details are asked for; empty for other businesses.
     */
    public String getGoogleReference() {
        return googleReference;
    }

    public void setGoogleReference(String googleReference) {
        this.googleReference = googleReference;
    }

    /**
     * The live list of addresses; the first one places the business on the map.
     */
    public List<Address> getAddresses() {
        return addresses;
    }

    /**
     * The businesses of one getBusinesses answer.
     */
    public static class BusinessList {
        private final List<Business> businesses;

        BusinessList(List<Business> businesses) {
            this.businesses = businesses;
        }

        /**
         * Returns the list handed to the constructor itself, so changes made through it show in
         * this BusinessList.
         */
        public List<Business> getBisnesses() {
            return businesses;
        }
    }
}
