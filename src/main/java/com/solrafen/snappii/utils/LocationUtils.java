package com.solrafen.snappii.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.ui.view.SLocationValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Device location: listening for fixes, choosing the better fix, geocoding, and reading and
 * formatting coordinates.
 */
public class LocationUtils {
    private static final String TAG = LocationUtils.class.getSimpleName();

    /**
     * Local broadcast sent when the app accepts a new fix; extras EXTRA_LOCATION (Location) and
     * EXTRA_ADDRESS (Address, may be missing).
     */
    public static final String LOCATION_CHANGED_ACTION = "com.solrafen.snappii.LOCATION_CHANGED";
    public static final String EXTRA_LOCATION = "location";
    public static final String EXTRA_ADDRESS = "address";

    private static final long UPDATE_INTERVAL_MS = 60 * 1000;
    private static final float UPDATE_DISTANCE_M = 10;
    private static final long SIGNIFICANTLY_NEWER_MS = 2 * 60 * 1000;
    private static final int SIGNIFICANTLY_LESS_ACCURATE_M = 200;

    /**
     * Starts listening on the enabled GPS and network providers, on the main thread. The best
     * last known fix is handed to the listener first. once asks each provider for a single fix.
     * Without a location permission nothing is requested.
     */
    public static void requestLocationUpdate(LocationListener listener, boolean once) {
        Context context = SnappiiApplication.getContext();
        if (!hasLocationPermission(context)) {
            Log.w(TAG, "No location permission");
            return;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location lastKnown = null;
            for (String provider : getEnabledProviders(locationManager)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && isBetterLocation(location, lastKnown)) {
                    lastKnown = location;
                }
                if (once) {
                    locationManager.requestSingleUpdate(provider, listener, Looper.getMainLooper());
                } else {
                    locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL_MS, UPDATE_DISTANCE_M, listener, Looper.getMainLooper());
                }
            }
            if (lastKnown != null) {
                listener.onLocationChanged(lastKnown);
            }
        } catch (SecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Cannot request location updates", e);
        }
    }

    public static void removeLocationUpdate(LocationListener listener) {
        Context context = SnappiiApplication.getContext();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            locationManager.removeUpdates(listener);
        } catch (SecurityException e) {
            Log.e(TAG, "Cannot remove location updates", e);
        }
    }

    /**
     * Whether the new fix should replace the current best one: any fix beats none; a fix more than
     * two minutes newer wins and one more than two minutes older loses; otherwise the more
     * accurate wins, and a newer fix of equal accuracy, or a not much less accurate one from the
     * same provider, wins too.
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (location == null) {
            return false;
        }
        if (currentBestLocation == null) {
            return true;
        }

        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > SIGNIFICANTLY_NEWER_MS;
        boolean isSignificantlyOlder = timeDelta < -SIGNIFICANTLY_NEWER_MS;
        boolean isNewer = timeDelta > 0;
        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > SIGNIFICANTLY_LESS_ACCURATE_M;
        boolean isFromSameProvider = StringUtils.equals(location.getProvider(), currentBestLocation.getProvider());

        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    public static Address getAddressByLocation(Location location) {
        return getAddressByLocation(location.getLatitude(), location.getLongitude());
    }

    /**
     * Reverse geocodes the point; null when the device has no geocoder, finds no address or
     * fails. It may block on the network.
     */
    public static Address getAddressByLocation(double latitude, double longitude) {
        Context context = SnappiiApplication.getContext();
        if (!Geocoder.isPresent()) {
            return null;
        }
        try {
            List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "Cannot geocode " + latitude + "," + longitude, e);
            return null;
        }
    }

    /**
     * The address of the point as one line, or "" when it has none.
     */
    public static String getAddressStringByLocation(double latitude, double longitude) {
        return addressToString(getAddressByLocation(latitude, longitude));
    }

    /**
     * The address lines joined by ", "; an address without lines is written from its street,
     * city, region, postal code and country. Null gives "".
     */
    public static String addressToString(Address address) {
        if (address == null) {
            return "";
        }
        List<String> parts = new ArrayList<String>();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            addPart(parts, address.getAddressLine(i));
        }
        if (parts.isEmpty()) {
            addPart(parts, address.getThoroughfare());
            addPart(parts, address.getLocality());
            addPart(parts, address.getAdminArea());
            addPart(parts, address.getPostalCode());
            addPart(parts, address.getCountryName());
        }
        return StringUtils.join(parts, ", ");
    }

    public static void sendLocationChangeBroadcastMessage(Context context, Location location, Address address) {
        Intent intent = new Intent(LOCATION_CHANGED_ACTION);
        intent.putExtra(EXTRA_LOCATION, location);
        if (address != null) {
            intent.putExtra(EXTRA_ADDRESS, address);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Reads "latitude,longitude" (spaces allowed, e.g. "40.7128, -74.0060") into a location value
     * with the given control id; null when the text is not such a pair.
     */
    public static SLocationValue parseLocation(String text, String name) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        String[] parts = text.split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            double latitude = Double.parseDouble(parts[0].trim());
            double longitude = Double.parseDouble(parts[1].trim());
            SLocationValue value = new SLocationValue(name);
            value.setLatitude(latitude);
            value.setLongitude(longitude);
            return value;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * URL of a map image centred on the location.
     */
    public static String getMapImageUrl(SLocationValue location) {
        return GoogleLocalSearch.getStaticMapUrl(location.getLatitude(), location.getLongitude());
    }

    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private static List<String> getEnabledProviders(LocationManager locationManager) {
        List<String> providers = new ArrayList<String>();
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                providers.add(provider);
            }
        }
        return providers;
    }

    private static void addPart(List<String> parts, String part) {
        if (StringUtils.isNotBlank(part)) {
            parts.add(part.trim());
        }
    }
}
