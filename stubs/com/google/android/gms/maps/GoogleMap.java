// Stand-in for com.google.android.gms.maps.GoogleMap (Google Play services maps, not served by any registry
// here): a map that keeps its type, markers and camera, draws them in Web Mercator (tiles of 256 px at zoom
// 0) on its MapView, turns taps into map clicks, marker info windows and info window clicks, and hands out
// snapshots of that drawing.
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
import com.google.android.gms.maps.model.LatLngBounds;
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
    private static final float MAX_ZOOM = 21;
    // A marker is tapped on its default icon's box above its point; its info window sits above that box.
    private static final int MARKER_WIDTH = 32;
    private static final int MARKER_HEIGHT = 48;
    private static final int INFO_WINDOW_WIDTH = 160;
    private static final int INFO_WINDOW_HEIGHT = 40;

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
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private Marker infoWindowMarker;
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

    public void clear() {
        markers.clear();
        infoWindowMarker = null;
        redraw();
    }

    public void animateCamera(CameraUpdate update) {
        // The camera jumps to the new target and zoom at once and redraws, whereas the Play
        // services GoogleMap animates the move over time.
        cameraTarget = update.target;
        zoom = update.bounds == null ? update.zoom : fitZoom(update.bounds, update.padding);
        redraw();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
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

    /**
     * The largest zoom at which the box fits the view (a default size before it is laid out) less
     * the padding on each side.
     */
    private float fitZoom(LatLngBounds bounds, int padding) {
        boolean laidOut = view != null && view.getWidth() > 0 && view.getHeight() > 0;
        // Before layout, this falls back to a 512 px square. The Play services GoogleMap instead
        // throws an IllegalStateException when a bounds update is used on a map that has no size
        // yet.
        int width = laidOut ? view.getWidth() : DEFAULT_SNAPSHOT_SIZE;
        int height = laidOut ? view.getHeight() : DEFAULT_SNAPSHOT_SIZE;
        double scale = Math.min(Math.max(1, width - 2 * padding) / (worldX(bounds.northeast) - worldX(bounds.southwest)),
                Math.max(1, height - 2 * padding) / (worldY(bounds.southwest) - worldY(bounds.northeast)));
        return (float) Math.min(MAX_ZOOM, zoom + Math.log(scale) / Math.log(2));
    }

    private float screenX(LatLng point, int width) {
        return (float) (worldX(point) - worldX(cameraTarget) + width / 2.0);
    }

    private float screenY(LatLng point, int height) {
        return (float) (worldY(point) - worldY(cameraTarget) + height / 2.0);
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
        // Each map type here is only a flat ground colour under a grey tile grid, with red dots
        // for markers without a drawable icon. The Play services GoogleMap draws real map tiles,
        // and its snapshots show them.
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
            float x = screenX(options.getPosition(), width);
            float y = screenY(options.getPosition(), height);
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
        if (infoWindowMarker != null) {
            float x = screenX(infoWindowMarker.getPosition(), width);
            float bottom = screenY(infoWindowMarker.getPosition(), height) - MARKER_HEIGHT;
            paint.setColor(Color.WHITE);
            canvas.drawRect(x - INFO_WINDOW_WIDTH / 2f, bottom - INFO_WINDOW_HEIGHT, x + INFO_WINDOW_WIDTH / 2f, bottom, paint);
            paint.setColor(Color.BLACK);
            paint.setTextSize(16);
            canvas.drawText(String.valueOf(infoWindowMarker.getTitle()), x - INFO_WINDOW_WIDTH / 2f + 8, bottom - 14, paint);
        }
    }

    /**
     * A tap at (x, y) of a width x height view: on the open info window it reports that window's
     * marker to the info window listener; on a marker it opens that marker's info window; elsewhere
     * it closes the info window and reports the point under it to the click listener.
     */
    void click(float x, float y, int width, int height) {
        if (infoWindowMarker != null && Math.abs(x - screenX(infoWindowMarker.getPosition(), width)) <= INFO_WINDOW_WIDTH / 2f
                && y < screenY(infoWindowMarker.getPosition(), height) - MARKER_HEIGHT
                && y >= screenY(infoWindowMarker.getPosition(), height) - MARKER_HEIGHT - INFO_WINDOW_HEIGHT) {
            if (onInfoWindowClickListener != null) {
                onInfoWindowClickListener.onInfoWindowClick(infoWindowMarker);
            }
            return;
        }
        infoWindowMarker = null;
        for (Marker marker : markers) {
            if (marker.getPosition() != null && Math.abs(x - screenX(marker.getPosition(), width)) <= MARKER_WIDTH / 2f
                    && y <= screenY(marker.getPosition(), height) && y >= screenY(marker.getPosition(), height) - MARKER_HEIGHT) {
                // A tapped marker only opens its info window here and the camera stays put. By
                // default, the Play services GoogleMap also moves the camera to the tapped marker.
                infoWindowMarker = marker;
            }
        }
        redraw();
        if (infoWindowMarker != null || onMapClickListener == null) {
            return;
        }
        double worldXValue = worldX(cameraTarget) - width / 2.0 + x;
        double worldYValue = worldY(cameraTarget) - height / 2.0 + y;
        double longitude = worldXValue / worldSize() * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldYValue / worldSize()))));
        onMapClickListener.onMapClick(new LatLng(latitude, longitude));
    }
}
