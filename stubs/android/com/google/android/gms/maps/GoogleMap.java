/* Stand-in for the Google Maps SDK, which needs Google Play services and a map renderer that can not run here. */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/** Keeps markers, polylines, camera, map type, traffic and my-location state; clickMarker and clickMap tap it as a user would. */
public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface CancelableCallback {
        void onFinish();
        void onCancel();
    }

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private float maxZoom = 21;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean traffic;
    private boolean myLocation;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options.getPoints(), polylines);
        polylines.add(polyline);
        return polyline;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.position != null) {
            camera = new CameraPosition(update.position.target, Math.min(update.position.zoom, maxZoom));
        } else {
            // the zoom at which the bounds fill a 256-pixel world tile
            double span = Math.max(update.bounds.northeast.latitude - update.bounds.southwest.latitude,
                    update.bounds.northeast.longitude - update.bounds.southwest.longitude);
            // The zoom depends on the span alone, with no view size or padding, where the Maps SDK
            // fits the bounds to the map view's pixels.
            float zoom = (float) (Math.log(360 / Math.max(span, 1e-6)) / Math.log(2));
            camera = new CameraPosition(update.bounds.getCenter(), Math.min(zoom, maxZoom));
        }
    }

    /**
     * Jumps at once with no animation, unlike the Maps SDK, which animates the camera over time.
     */
    public void animateCamera(CameraUpdate update) { moveCamera(update); }
    public CameraPosition getCameraPosition() { return camera; }
    public void setMaxZoomPreference(float maxZoom) { this.maxZoom = maxZoom; }
    public UiSettings getUiSettings() { return uiSettings; }
    public int getMapType() { return mapType; }
    public void setMapType(int mapType) { this.mapType = mapType; }
    public boolean isTrafficEnabled() { return traffic; }
    public void setTrafficEnabled(boolean enabled) { traffic = enabled; }
    public boolean isMyLocationEnabled() { return myLocation; }
    public void setMyLocationEnabled(boolean enabled) { myLocation = enabled; }
    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }
    public void setOnMapClickListener(OnMapClickListener listener) { mapClickListener = listener; }

    /** The stand-in has no tiles to fetch: the map counts as loaded right after this call. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        new Handler(Looper.getMainLooper()).post(callback::onMapLoaded);
    }
    public List<Marker> getMarkers() { return markers; }
    public List<Polyline> getPolylines() { return polylines; }
    /**
     * The listener's return value is ignored, so the SDK's default of centering the camera on the
     * marker and opening its info window never happens.
     */
    public void clickMarker(Marker marker) { markerClickListener.onMarkerClick(marker); }
    public void clickMap(LatLng latLng) { mapClickListener.onMapClick(latLng); }
}
