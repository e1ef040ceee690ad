/*
 * Lets the user pick a point on a map and returns it to the calling activity. onCreateView sets a
 * starting position, asks the map fragment for its map and wires the buttons. onMapReady then
 * stores the map, and renderMap places the marker and the camera. Map taps, the address dialog and
 * results of the location request all update currentPosition, and later resumes re-centre the map
 * on it. Done sends back the coordinates, the map type, an address string and a saved JPEG
 * snapshot of the map as the activity result.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.FileManager;
import com.solrafen.snappii.interfaces.GoogleMapListener;
import com.solrafen.snappii.ui.activities.settings.CustomLocationDialog;
import com.solrafen.snappii.ui.listeners.MapViewChangeListener;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class LocationInputFragment extends SnappiiBaseFragment implements OnMapReadyCallback, GoogleMapListener {

    private static final String TAG = LocationInputFragment.class.getSimpleName();
    /**
     * Zoom level used for every camera move to the selected position.
     */
    private static final float ZOOM_DEFAULT = 13;
    /**
     * Argument key for the starting map type. The type read back from the map on Done is returned
     * under the same string.
     */
    public static final String MAP_TYPE_KEY = "mapType";

    /**
     * The selected point. It stays null until a location, passed coordinates or a user choice
     * supplies one, and Done does nothing while it is null.
     */
    private LatLng currentPosition = null;
    /**
     * Marker that shows currentPosition. It is created at the first placement and moved
     * afterwards, never added twice by setCurrentPosition.
     */
    private Marker marker;
    private GoogleMap googleMap;
    /**
     * Map type applied by renderMap. It starts from the arguments and can be replaced through
     * setGoogleMapType.
     */
    private int mapType;
    /**
     * Lets onResume skip the first resume, when onCreateView and onMapReady already position the
     * map.
     */
    private boolean firstRun = true;
    private MapFragment mapFragment;

    private static final int LOCATION_REQUEST_CODE = 248;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result for this request code changes the selection. The marker and
        // camera follow in onResume, which the platform calls after delivering the result.
        if (requestCode == LOCATION_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // A missing extra reads as 0.
            double latitude = data.getDoubleExtra("latitude", 0);
            double longitude = data.getDoubleExtra("longitude", 0);
            // set the location upon return
            currentPosition = new LatLng(latitude, longitude);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.location_input, container, false);
        try {

            final Bundle arguments = getArguments();
            final Location location = SnappiiApplication.getInstance().getLocation();
            // The starting point is the application's last known location, when it has one.
            currentPosition = location == null ? null : new LatLng(location.getLatitude(), location.getLongitude());

            double longitude = 0;
            double latitude = 0;
            try {
                if (arguments != null) {
                    longitude = arguments.getDouble("longitude");
                    latitude = arguments.getDouble("latitude");
                }

                // passed coordinates override the current location
                if (longitude != 0 && latitude != 0) {
                    currentPosition = new LatLng(latitude, longitude);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }

            // Falls back to the normal map when there are no arguments or they carry no type.
            mapType = GoogleMap.MAP_TYPE_NORMAL;
            if (arguments != null) {
                mapType = arguments.getInt(MAP_TYPE_KEY, GoogleMap.MAP_TYPE_NORMAL);
            }

            mapFragment = getMapFragment();
            // The map arrives later in onMapReady. The Done and choose handlers use googleMap and
            // do nothing until then, or when no map was delivered.
            mapFragment.getMapAsync(this);


            SystemButton btnDone = (SystemButton) view.findViewById(R.id.btn_done);
            btnDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored until both a position and a map exist.
                    if (currentPosition == null || googleMap == null) return;
                    final Intent intent = new Intent();
                    intent.putExtra("longitude", currentPosition.longitude);
                    intent.putExtra("latitude", currentPosition.latitude);
                    intent.putExtra("mapType", googleMap.getMapType());

                    // The address string is computed from the coordinates before the snapshot
                    // starts, and travels in the same intent.
                    String adress = LocationUtils.getAddressStringByLocation(currentPosition.latitude, currentPosition.longitude);
                    intent.putExtra("adress", adress);

                    // The result is set only inside the snapshot callback, so the activity stays
                    // open until the map has produced a bitmap.
                    googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                        @Override
                        public void onSnapshotReady(Bitmap bitmap) {
                            FileManager fileManager = SnappiiApplication.getInstance().getFileManager();
                            final Activity activity = getActivity();

                            try {
                                // The file name is the current time in milliseconds, so each
                                // snapshot gets a new name unless two are taken within the same
                                // millisecond.
                                File file = fileManager.fileToStorage("location", Long.toString(System.currentTimeMillis()), "jpg");
                                FileOutputStream out = new FileOutputStream(file);
                                // Quality 100 is the highest value the JPEG compressor accepts.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                out.close();
                                intent.putExtra("file", Uri.fromFile(file).toString());

                                activity.setResult(Activity.RESULT_OK, intent);
                            } catch (IOException e) {
                                Log.e(TAG, e.getMessage(), e);
                                // A failed write returns a canceled result without the intent, so
                                // the caller gets no coordinates either. The activity finishes in
                                // both cases.
                                activity.setResult(Activity.RESULT_CANCELED);
                            }
                            activity.finish();
                        }
                    });

                }
            });

            SystemButton btnCancel = (SystemButton) view.findViewById(R.id.btn_cancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity activity = getActivity();
                    activity.setResult(Activity.RESULT_CANCELED);
                    activity.finish();
                }
            });


            SystemButton btnMapView = (SystemButton) view.findViewById(R.id.btn_map_view);
            // The map-type button gets the starting type and this fragment as its
            // GoogleMapListener. Through that listener it reaches getGoogleMap and
            // setGoogleMapType.
            btnMapView.setOnClickListener(new MapViewChangeListener(mapType, this));


            SystemButton buttonChoose = (SystemButton) view.findViewById(R.id.btn_choose);
            buttonChoose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens an address search dialog. Picking an address moves the marker there
                    // and animates the camera to it.
                    CustomLocationDialog customLocationDialog = new CustomLocationDialog(getActivity());
                    customLocationDialog.setListener(new CustomLocationDialog.CustomLocationDialogListener() {
                        @Override
                        public void onCustomLocationDialogAddressSelected(Address address) {
                            if (googleMap == null) return;
                            setCurrentPosition(new LatLng(address.getLatitude(), address.getLongitude()));
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, ZOOM_DEFAULT));
                        }
                    });
                    customLocationDialog.show();
                }
            });

            // Replaces the four button labels with localized texts looked up by the given keys.
            localize(view);

        } catch (Exception exc) {
            Log.e(TAG, "On location input", exc);
        }
        return view;
    }

    /**
     * Returns correct map fragment object, depending on SDK version
     *
     * @return the correct map fragment, depending on SDK version
     */
    private MapFragment getMapFragment() {
        Log.d(TAG, "sdk: " + Build.VERSION.SDK_INT);
        Log.d(TAG, "release: " + Build.VERSION.RELEASE);
        FragmentManager fm;
        // if SDK < 21 (Android 5.0), use getFragmentManager
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Log.d(TAG, "using getFragmentManager");
            fm = getFragmentManager();
        }
        // otherwise use getChildFragmentManager
        else {
            Log.d(TAG, "using getChildFragmentManager");
            fm = getChildFragmentManager();
        }
        return (MapFragment) fm.findFragmentById(R.id.map_fragment);
    }

    /**
     * Called from onMapReady. Without a map it only shows a toast. Otherwise it applies mapType,
     * makes every tap move the selection, and places the marker and camera when a position is
     * already known.
     */
    private void renderMap() {
        if (googleMap == null) {
            Toast.makeText(getActivity(), Utils.getLocalString("mapIsUnavailable", "map is unavailable"), Toast.LENGTH_LONG).show();
        } else {
            googleMap.setMapType(mapType);

            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    setCurrentPosition(latLng);
                }
            });
            if (currentPosition != null) {
                marker = addMarker(currentPosition);
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, ZOOM_DEFAULT));
            }
        }
    }

    /**
     * Updates the selection and keeps a single marker in step with it. When no marker exists yet,
     * addMarker needs googleMap; both callers run only after the map has been delivered.
     */
    private void setCurrentPosition(LatLng latLng) {
        currentPosition = latLng;
        if (marker != null) {
            marker.setPosition(latLng);
        } else {
            marker = addMarker(currentPosition);
        }
    }

    /**
     * Anchor 0.5, 0.5 centres the star icon on the point instead of the icon's default
     * bottom-middle anchor.
     */
    public Marker addMarker(final LatLng position) {
        return googleMap.addMarker(new MarkerOptions()
                .position(position)
                .anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromResource(android.R.drawable.star_big_on)));
    }

    private void localize(View view) {
        Utils.localizeView(view, R.id.btn_done, "doneButton");
        Utils.localizeView(view, R.id.btn_cancel, "cancelButton");
        Utils.localizeView(view, R.id.btn_map_view, "mapButton");
        Utils.localizeView(view, R.id.btn_choose, "chooseLocationMessage");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume follows onCreateView, and the map is positioned by renderMap, so only
        // later resumes re-centre.
        if (firstRun) {
            firstRun = false;
        } else {

            final Location location = SnappiiApplication.getInstance().getLocation();

            // The app location is used only when nothing is selected, and nothing happens without
            // a map. The marker is moved but never created here, so if no marker exists yet only
            // the camera moves.
            if (googleMap != null && (currentPosition != null || location != null)) {
                if (currentPosition == null) {
                    currentPosition = new LatLng(location.getLatitude(), location.getLongitude());
                }
                if (marker != null) {
                    marker.setPosition(currentPosition);
                }
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, ZOOM_DEFAULT));
            }
        }
    }


    /**
     * Implementation of {@link com.solrafen.snappii.interfaces.GoogleMapListener} used
     * by {@link com.solrafen.snappii.ui.listeners.MapViewChangeListener}
     *
     * @return the Google Map
     */
    @Override
    public GoogleMap getGoogleMap() {
        return googleMap;
    }

    /**
     * Implementation of {@link com.solrafen.snappii.interfaces.GoogleMapListener} used
     * by {@link com.solrafen.snappii.ui.listeners.MapViewChangeListener}
     *
     * @param mapType the map type to set
     */
    @Override
    public void setGoogleMapType(int mapType) {
        // Only stores the value, which renderMap reads when the map arrives. A change made after
        // that does not reach the map through this method.
        this.mapType = mapType;
    }


    /**
     * Implementation of {@link com.google.android.gms.maps.OnMapReadyCallback}.
     * Stores the GoogleMap and renders it
     */
    @Override
    public void onMapReady(GoogleMap loadedMap) {
        // From here on the Done, choose and tap handlers act on the map.
        googleMap = loadedMap;
        renderMap();
    }
}
