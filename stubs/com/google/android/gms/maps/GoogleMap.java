// Stand-in for com.google.android.gms.maps.GoogleMap (Google Play services maps, not served by any registry
// here): a map that keeps its type, markers and camera, draws them in Web Mercator (tiles of 256 px at zoom
// 0) on the view of its MapFragment, turns taps into map clicks and hands out snapshots of that drawing.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final double TILE_SIZE = 256.0;
    private static final int DEFAULT_SNAPSHOT_SIZE = 512;

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<Marker>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LatLng cameraTarget = new LatLng(0, 0);
    private float zoom = 2;
    private int mapType = MAP_TYPE_NORMAL;
    private OnMapClickListener onMapClickListener;
    private View view;

    GoogleMap() {
    }

    void setView(View view) {
        this.view = view;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
        redraw();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, new Runnable() {
            @Override
            public void run() {
                redraw();
            }
        });
        markers.add(marker);
        redraw();
        return marker;
    }

    public void animateCamera(CameraUpdate update) {
        cameraTarget = update.target;
        zoom = update.zoom;
        redraw();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void snapshot(final SnapshotReadyCallback callback) {
        boolean laidOut = view != null && view.getWidth() > 0 && view.getHeight() > 0;
        int width = laidOut ? view.getWidth() : DEFAULT_SNAPSHOT_SIZE;
        int height = laidOut ? view.getHeight() : DEFAULT_SNAPSHOT_SIZE;
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap), width, height, view == null ? null : view.getResources());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    private void redraw() {
        if (view != null) {
            view.invalidate();
        }
    }

    private double worldSize() {
        return TILE_SIZE * Math.pow(2, zoom);
    }

    private double worldX(LatLng point) {
        return (point.longitude + 180.0) / 360.0 * worldSize();
    }

    private double worldY(LatLng point) {
        double lat = Math.toRadians(Math.max(-85.0, Math.min(85.0, point.latitude)));
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * worldSize();
    }

    /**
     * Draws the map type's ground, the tile grid and the markers, the camera target at the centre.
     */
    void draw(Canvas canvas, int width, int height, Resources resources) {
        switch (mapType) {
            case MAP_TYPE_SATELLITE:
            case MAP_TYPE_HYBRID:
                canvas.drawColor(Color.rgb(0x3a, 0x4a, 0x32));
                break;
            case MAP_TYPE_TERRAIN:
                canvas.drawColor(Color.rgb(0xdc, 0xe8, 0xc8));
                break;
            case MAP_TYPE_NONE:
                canvas.drawColor(Color.WHITE);
                return;
            default:
                canvas.drawColor(Color.rgb(0xf2, 0xef, 0xe9));
                break;
        }

        double left = worldX(cameraTarget) - width / 2.0;
        double top = worldY(cameraTarget) - height / 2.0;
        paint.setColor(Color.argb(0x40, 0x80, 0x80, 0x80));
        for (double x = Math.ceil(left / TILE_SIZE) * TILE_SIZE; x < left + width; x += TILE_SIZE) {
            canvas.drawLine((float) (x - left), 0, (float) (x - left), height, paint);
        }
        for (double y = Math.ceil(top / TILE_SIZE) * TILE_SIZE; y < top + height; y += TILE_SIZE) {
            canvas.drawLine(0, (float) (y - top), width, (float) (y - top), paint);
        }

        for (Marker marker : markers) {
            MarkerOptions options = marker.getOptions();
            if (options.getPosition() == null) {
                continue;
            }
            float x = (float) (worldX(options.getPosition()) - left);
            float y = (float) (worldY(options.getPosition()) - top);
            Drawable icon = null;
            if (resources != null && options.getIcon() != null) {
                try {
                    icon = resources.getDrawable(options.getIcon().getResourceId(), null);
                } catch (Resources.NotFoundException e) {
                    icon = null;
                }
            }
            if (icon != null && icon.getIntrinsicWidth() > 0 && icon.getIntrinsicHeight() > 0) {
                int iconLeft = Math.round(x - options.getAnchorU() * icon.getIntrinsicWidth());
                int iconTop = Math.round(y - options.getAnchorV() * icon.getIntrinsicHeight());
                icon.setBounds(iconLeft, iconTop, iconLeft + icon.getIntrinsicWidth(), iconTop + icon.getIntrinsicHeight());
                icon.draw(canvas);
            } else {
                paint.setColor(Color.RED);
                canvas.drawCircle(x, y, 12, paint);
            }
        }
    }

    /**
     * A tap at (x, y) of a width x height view: reports the point under it to the click listener.
     */
    void click(float x, float y, int width, int height) {
        if (onMapClickListener == null) {
            return;
        }
        double worldXValue = worldX(cameraTarget) - width / 2.0 + x;
        double worldYValue = worldY(cameraTarget) - height / 2.0 + y;
        double longitude = worldXValue / worldSize() * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldYValue / worldSize()))));
        onMapClickListener.onMapClick(new LatLng(latitude, longitude));
    }
}
