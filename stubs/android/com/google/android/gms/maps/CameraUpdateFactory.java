/* Stand-in for the Google Maps SDK, which needs Google Play services and a map renderer that can not run here. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    /**
     * Padding is ignored here; the Maps SDK insets the bounds by it.
     */
    public static CameraUpdate newCameraPosition(CameraPosition position) { return new CameraUpdate(position, null); }
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) { return new CameraUpdate(new CameraPosition(latLng, zoom), null); }
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) { return new CameraUpdate(null, bounds); }
}
