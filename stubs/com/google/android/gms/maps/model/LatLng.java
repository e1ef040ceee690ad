// Stand-in for com.google.android.gms.maps.model.LatLng (Google Play services maps): a point in degrees.
package com.google.android.gms.maps.model;

/**
 * Unlike the Play services class, this LatLng is not Parcelable, so it cannot be put into a Bundle
 * or Intent.
 */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
        double lng = (longitude + 180.0) % 360.0;
        this.longitude = (lng < 0 ? lng + 360.0 : lng) - 180.0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LatLng)) {
            return false;
        }
        LatLng other = (LatLng) o;
        return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.valueOf(latitude).hashCode() + Double.valueOf(longitude).hashCode();
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
