/*
 * Holds a business's postal address as street, city, state, zip and country text, with its
 * latitude and longitude as doubles. The class is serializable, and toString builds a single-line
 * display form. The text parts default to empty strings and the coordinates to 0.0.
 */
package com.solrafen.snappii.config.controls;

import org.apache.commons.lang3.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A postal address of a business with its coordinates.
 */
public class Address implements Serializable {
    private String street = "";
    private String city = "";
    private String state = "";
    private String zip = "";
    private String country = "";
    private double latitude;
    private double longitude;

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * The non-blank parts joined by ", ", e.g. "1 Main St, Springfield, IL 62701, US".
     */
    @Override
    public String toString() {
        List<String> parts = new ArrayList<String>();
        addPart(parts, street);
        addPart(parts, city);
        // State and zip form one part, separated by a space. Trimming the joined text removes that
        // space when either one is blank, so state "" with zip "62701" gives "62701", and when
        // both are blank the result is "", which addPart skips.
        addPart(parts, StringUtils.trimToEmpty(StringUtils.trimToEmpty(state) + " " + StringUtils.trimToEmpty(zip)));
        addPart(parts, country);
        // When every part is blank, the result is an empty string.
        return StringUtils.join(parts, ", ");
    }

    /**
     * A part that is null, empty or only whitespace is dropped, and a kept part is added with its
     * outer whitespace trimmed.
     */
    private static void addPart(List<String> parts, String part) {
        if (StringUtils.isNotBlank(part)) {
            parts.add(part.trim());
        }
    }
}
