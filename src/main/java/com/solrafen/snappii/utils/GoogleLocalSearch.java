package com.solrafen.snappii.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.config.controls.Address;
import com.solrafen.snappii.config.controls.Business;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Builds the Google URLs of the search controls (Places nearby search, place details, web search,
 * static map) and reads their JSON answers into businesses.
 * <p>
 * The URLs go to Google. When the system property {@value #BASE_URL_PROPERTY} is set (e.g.
 * "http://127.0.0.1:8642"), it replaces the scheme and host of every URL and the paths stay the
 * same, so a local stand-in can answer instead.
 */
public class GoogleLocalSearch {
    public static final String BASE_URL_PROPERTY = "snappii.google.baseUrl";

    private static final String MAPS_HOST = "https://maps.googleapis.com";
    private static final String AJAX_HOST = "http://ajax.googleapis.com";
    private static final String API_KEY = "YOUR_GOOGLE_API_KEY";

    private static final String NEARBY_PATH = "/maps/api/place/nearbysearch/json";
    private static final String DETAILS_PATH = "/maps/api/place/details/json";
    private static final String WEB_SEARCH_PATH = "/ajax/services/search/web";
    private static final String STATIC_MAP_PATH = "/maps/api/staticmap";

    private static final int NEARBY_RADIUS_METERS = 5000;
    private static final String STATUS_OK = "OK";
    private static final String STATUS_ZERO_RESULTS = "ZERO_RESULTS";

    /**
     * Reads a Google answer into businesses.
     */
    public interface SearchResultParser {
        List<Business> parse(String result) throws UnsupportedEncodingException;
    }

    /**
     * Places nearby search for the query around the point, e.g. "pizza" near 40.7,-74.0.
     */
    public static String getNearByUrl(double latitude, double longitude, String query) throws UnsupportedEncodingException {
        return host(MAPS_HOST) + NEARBY_PATH
                + "?location=" + formatCoordinate(latitude) + "," + formatCoordinate(longitude)
                + "&radius=" + NEARBY_RADIUS_METERS
                + "&keyword=" + URLEncoder.encode(StringUtils.defaultString(query), "UTF-8")
                + "&key=" + API_KEY;
    }

    /**
     * Web search for a query that the caller has already URL-encoded.
     */
    public static String getWebSearchUrl(String encodedQuery) {
        return host(AJAX_HOST) + WEB_SEARCH_PATH + "?v=1.0&num=40&q=" + encodedQuery;
    }

    public static String getPlaceDetailsUrl(String reference) {
        return host(MAPS_HOST) + DETAILS_PATH + "?reference=" + encode(reference) + "&key=" + API_KEY;
    }

    /**
     * A map image centred on the point with a marker on it.
     */
    public static String getStaticMapUrl(double latitude, double longitude) {
        String point = formatCoordinate(latitude) + "," + formatCoordinate(longitude);
        return host(MAPS_HOST) + STATIC_MAP_PATH + "?center=" + point + "&zoom=15&size=400x400&markers=" + point + "&key=" + API_KEY;
    }

    /**
     * Reads a Places nearby search answer
     * {"status":"OK","results":[{"name","vicinity","reference","icon","geometry":{"location":{"lat","lng"}}}]}.
     * ZERO_RESULTS gives an empty list; any other status throws IllegalStateException.
     */
    public static List<Business> getBusinessesList(String result) {
        JsonObject root = new JsonParser().parse(result).getAsJsonObject();
        checkStatus(root);

        List<Business> businesses = new ArrayList<Business>();
        JsonArray results = root.has("results") ? root.getAsJsonArray("results") : new JsonArray();
        for (JsonElement element : results) {
            JsonObject place = element.getAsJsonObject();
            Business business = new Business();
            business.setName(getString(place, "name"));
            business.setDescription(getString(place, "vicinity"));
            business.setGoogleReference(getString(place, "reference"));
            business.setImage(getString(place, "icon"));

            Address address = new Address();
            address.setStreet(getString(place, "vicinity"));
            setCoordinates(address, place);
            business.getAddresses().add(address);

            businesses.add(business);
        }
        return businesses;
    }

    /**
     * Reads a web search answer
     * {"responseData":{"results":[{"unescapedUrl","url","titleNoFormatting","content"}]},"responseStatus":200}
     * into businesses that carry name, description (the snippet without markup) and url. An answer
     * without responseData throws IllegalStateException with Google's responseDetails.
     */
    public static List<Business> getResultsByGoogleSearch(String result) {
        JsonObject root = new JsonParser().parse(result).getAsJsonObject();
        JsonElement responseData = root.get("responseData");
        if (responseData == null || responseData.isJsonNull()) {
            throw new IllegalStateException("Web search failed: " + getString(root, "responseDetails"));
        }

        List<Business> businesses = new ArrayList<Business>();
        JsonObject data = responseData.getAsJsonObject();
        JsonArray results = data.has("results") ? data.getAsJsonArray("results") : new JsonArray();
        for (JsonElement element : results) {
            JsonObject item = element.getAsJsonObject();
            Business business = new Business();
            business.setName(StringEscapeUtils.unescapeHtml4(getString(item, "titleNoFormatting")));
            business.setDescription(StringEscapeUtils.unescapeHtml4(getString(item, "content").replaceAll("<[^>]+>", "")));
            String url = getString(item, "unescapedUrl");
            if (StringUtils.isEmpty(url)) {
                url = decode(getString(item, "url"));
            }
            business.setUrl(url);
            businesses.add(business);
        }
        return businesses;
    }

    /**
     * Adds the place details answer
     * {"status":"OK","result":{"formatted_address","formatted_phone_number","website","url","geometry":..}}
     * to the business: phone, web site (or the place page), and the formatted address as its first
     * address. A status other than OK throws IllegalStateException.
     */
    public static Business addInfoToBusiness(Business business, String result) {
        JsonObject root = new JsonParser().parse(result).getAsJsonObject();
        checkStatus(root);
        JsonObject place = root.getAsJsonObject("result");

        String phone = getString(place, "formatted_phone_number");
        if (StringUtils.isEmpty(phone)) {
            phone = getString(place, "international_phone_number");
        }
        if (StringUtils.isNotEmpty(phone)) {
            business.setPhone(phone);
        }

        String website = getString(place, "website");
        if (StringUtils.isEmpty(website)) {
            website = getString(place, "url");
        }
        if (StringUtils.isNotEmpty(website)) {
            business.setUrl(website);
        }

        String formattedAddress = getString(place, "formatted_address");
        if (StringUtils.isNotEmpty(formattedAddress)) {
            business.setDescription(formattedAddress);
            Address address;
            if (business.getAddresses().isEmpty()) {
                address = new Address();
                business.getAddresses().add(address);
            } else {
                address = business.getAddresses().get(0);
            }
            address.setStreet(formattedAddress);
            setCoordinates(address, place);
        }
        return business;
    }

    private static String host(String googleHost) {
        String baseUrl = System.getProperty(BASE_URL_PROPERTY);
        return StringUtils.isBlank(baseUrl) ? googleHost : StringUtils.removeEnd(baseUrl.trim(), "/");
    }

    private static void checkStatus(JsonObject root) {
        String status = getString(root, "status");
        if (!STATUS_OK.equals(status) && !STATUS_ZERO_RESULTS.equals(status)) {
            throw new IllegalStateException("Google search failed: " + status);
        }
    }

    private static void setCoordinates(Address address, JsonObject place) {
        if (place.has("geometry")) {
            JsonObject location = place.getAsJsonObject("geometry").getAsJsonObject("location");
            address.setLatitude(location.get("lat").getAsDouble());
            address.setLongitude(location.get("lng").getAsDouble());
        }
    }

    private static String getString(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    private static String formatCoordinate(double value) {
        return String.format(Locale.US, "%.6f", value);
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(StringUtils.defaultString(text), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
