/*
 * Reads and writes three private preference files: user settings, app config with the last opened
 * app id, and location settings with one stored fix and one stored address. Each call fetches its
 * file from the application context anew, and each write here is applied in the background. The
 * fix and the address use separate key sets in the same file, each with a key whose presence marks
 * that one is stored, so either can be replaced or forgotten without touching the other.
 */
package com.solrafen.snappii.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;

import com.solrafen.snappii.SnappiiApplication;

import java.util.Locale;

/**
 * The app's shared preferences: the logged-in user's settings (keys "userid" int, "username",
 * "useremail", "memberid", "usertype", "userpass"), the preview's last opened app and the last
 * known location and address, which survive a restart.
 */
public class PreferencesDelegate {
    /**
     * Names of the preference files; getSharedPreferences opens each in private mode.
     */
    private static final String USER_SETTINGS = "usersettings";
    private static final String APP_CONFIG = "appconfig";
    private static final String LOCATION_SETTINGS = "locationsettings";

    private static final String LAST_OPENED_APP_ID = "lastOpenedAppId";

    private static final String LOCATION_PROVIDER = "provider";
    private static final String LOCATION_LATITUDE = "latitude";
    private static final String LOCATION_LONGITUDE = "longitude";
    private static final String LOCATION_ACCURACY = "accuracy";
    private static final String LOCATION_TIME = "time";

    /**
     * Every address key starts with this prefix, which lets setCurrentAddress find and clear all
     * of them, numbered line keys included.
     */
    private static final String ADDRESS_PREFIX = "address.";
    private static final String ADDRESS_LINES = ADDRESS_PREFIX + "lines";
    private static final String ADDRESS_LINE = ADDRESS_PREFIX + "line";
    private static final String ADDRESS_FEATURE = ADDRESS_PREFIX + "featureName";
    private static final String ADDRESS_THOROUGHFARE = ADDRESS_PREFIX + "thoroughfare";
    private static final String ADDRESS_LOCALITY = ADDRESS_PREFIX + "locality";
    private static final String ADDRESS_ADMIN_AREA = ADDRESS_PREFIX + "adminArea";
    private static final String ADDRESS_POSTAL_CODE = ADDRESS_PREFIX + "postalCode";
    private static final String ADDRESS_COUNTRY_CODE = ADDRESS_PREFIX + "countryCode";
    private static final String ADDRESS_COUNTRY_NAME = ADDRESS_PREFIX + "countryName";
    private static final String ADDRESS_LATITUDE = ADDRESS_PREFIX + "latitude";
    private static final String ADDRESS_LONGITUDE = ADDRESS_PREFIX + "longitude";

    /**
     * Created lazily by getInstance; it holds no state of its own, since each call reads the
     * preference files afresh.
     */
    private static PreferencesDelegate instance;

    public static synchronized PreferencesDelegate getInstance() {
        if (instance == null) {
            instance = new PreferencesDelegate();
        }
        return instance;
    }

    public static SharedPreferences getSharedPreferences(String name) {
        return SnappiiApplication.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getUserSettings() {
        return getSharedPreferences(USER_SETTINGS);
    }

    /**
     * 0 when no app was opened by id yet.
     */
    public int getLastOpenedAppId() {
        return getSharedPreferences(APP_CONFIG).getInt(LAST_OPENED_APP_ID, 0);
    }

    public void setLastOpenedAppId(int appId) {
        getSharedPreferences(APP_CONFIG).edit().putInt(LAST_OPENED_APP_ID, appId).apply();
    }

    /**
     * The last stored fix, or null when none was stored.
     */
    public Location getCurrentLocation() {
        SharedPreferences settings = getSharedPreferences(LOCATION_SETTINGS);
        // Latitude doubles as the marker that a fix is stored, because setCurrentLocation writes
        // it for every non-null fix.
        if (!settings.contains(LOCATION_LATITUDE)) {
            return null;
        }
        // A null provider was not kept, so it reads back as the empty name.
        Location location = new Location(settings.getString(LOCATION_PROVIDER, ""));
        location.setLatitude(Double.parseDouble(settings.getString(LOCATION_LATITUDE, "0")));
        location.setLongitude(Double.parseDouble(settings.getString(LOCATION_LONGITUDE, "0")));
        // Accuracy is set only when it was stored, so a fix saved without accuracy still reports
        // none.
        if (settings.contains(LOCATION_ACCURACY)) {
            location.setAccuracy(settings.getFloat(LOCATION_ACCURACY, 0));
        }
        location.setTime(settings.getLong(LOCATION_TIME, 0));
        return location;
    }

    /**
     * Coordinates are kept as text so no precision is lost; null forgets the stored fix.
     */
    public void setCurrentLocation(Location location) {
        SharedPreferences.Editor editor = getSharedPreferences(LOCATION_SETTINGS).edit();
        // Old keys are dropped before writing, so a fix without accuracy does not inherit the
        // accuracy of the fix stored before it.
        editor.remove(LOCATION_PROVIDER).remove(LOCATION_LATITUDE).remove(LOCATION_LONGITUDE)
                .remove(LOCATION_ACCURACY).remove(LOCATION_TIME);
        if (location != null) {
            editor.putString(LOCATION_PROVIDER, location.getProvider());
            editor.putString(LOCATION_LATITUDE, Double.toString(location.getLatitude()));
            editor.putString(LOCATION_LONGITUDE, Double.toString(location.getLongitude()));
            if (location.hasAccuracy()) {
                editor.putFloat(LOCATION_ACCURACY, location.getAccuracy());
            }
            editor.putLong(LOCATION_TIME, location.getTime());
        }
        editor.apply();
    }

    /**
     * The last stored address, or null when none was stored.
     */
    public Address getCurrentAddress() {
        SharedPreferences settings = getSharedPreferences(LOCATION_SETTINGS);
        // The line count marks a stored address; it is written for every non-null address, even
        // one with no lines.
        if (!settings.contains(ADDRESS_LINES)) {
            return null;
        }
        Address address = new Address(Locale.getDefault());
        // Lines are read back as line0 up to line(count-1): a count of 2 reads address.line0 and
        // address.line1.
        int lines = settings.getInt(ADDRESS_LINES, 0);
        for (int i = 0; i < lines; i++) {
            address.setAddressLine(i, settings.getString(ADDRESS_LINE + i, ""));
        }
        // Fields that were null when stored were not kept, so they read back as null.
        address.setFeatureName(settings.getString(ADDRESS_FEATURE, null));
        address.setThoroughfare(settings.getString(ADDRESS_THOROUGHFARE, null));
        address.setLocality(settings.getString(ADDRESS_LOCALITY, null));
        address.setAdminArea(settings.getString(ADDRESS_ADMIN_AREA, null));
        address.setPostalCode(settings.getString(ADDRESS_POSTAL_CODE, null));
        address.setCountryCode(settings.getString(ADDRESS_COUNTRY_CODE, null));
        address.setCountryName(settings.getString(ADDRESS_COUNTRY_NAME, null));
        // Coordinates are read only when stored; setCurrentAddress writes them as a pair, so
        // checking latitude covers longitude.
        if (settings.contains(ADDRESS_LATITUDE)) {
            address.setLatitude(Double.parseDouble(settings.getString(ADDRESS_LATITUDE, "0")));
            address.setLongitude(Double.parseDouble(settings.getString(ADDRESS_LONGITUDE, "0")));
        }
        return address;
    }

    /**
     * Null forgets the stored address.
     */
    public void setCurrentAddress(Address address) {
        SharedPreferences settings = getSharedPreferences(LOCATION_SETTINGS);
        SharedPreferences.Editor editor = settings.edit();
        // All address keys are removed, so line keys from a longer address do not linger: after a
        // three-line address, storing a one-line address drops address.line1 and address.line2.
        for (String key : settings.getAll().keySet()) {
            if (key.startsWith(ADDRESS_PREFIX)) {
                // SharedPreferences applies removals before puts, so keys removed here and written
                // again below keep their new values.
                editor.remove(key);
            }
        }
        if (address != null) {
            // getMaxAddressLineIndex is -1 for an address without lines, giving a count of 0 that
            // still marks the address as stored.
            int lines = address.getMaxAddressLineIndex() + 1;
            editor.putInt(ADDRESS_LINES, lines);
            for (int i = 0; i < lines; i++) {
                editor.putString(ADDRESS_LINE + i, address.getAddressLine(i));
            }
            // putString with a null value removes the key, so a missing field is simply absent.
            editor.putString(ADDRESS_FEATURE, address.getFeatureName());
            editor.putString(ADDRESS_THOROUGHFARE, address.getThoroughfare());
            editor.putString(ADDRESS_LOCALITY, address.getLocality());
            editor.putString(ADDRESS_ADMIN_AREA, address.getAdminArea());
            editor.putString(ADDRESS_POSTAL_CODE, address.getPostalCode());
            editor.putString(ADDRESS_COUNTRY_CODE, address.getCountryCode());
            editor.putString(ADDRESS_COUNTRY_NAME, address.getCountryName());
            if (address.hasLatitude() && address.hasLongitude()) {
                editor.putString(ADDRESS_LATITUDE, Double.toString(address.getLatitude()));
                editor.putString(ADDRESS_LONGITUDE, Double.toString(address.getLongitude()));
            }
        }
        editor.apply();
    }
}
