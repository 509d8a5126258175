/* Stand-in for the Google Maps SDK, which needs Google Play services and a map renderer that can not run here. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    /**
     * Stores the target position or bounds directly, while the Maps SDK's CameraUpdate wraps an
     * opaque remote object.
     */
    final CameraPosition position;
    final LatLngBounds bounds;

    CameraUpdate(CameraPosition position, LatLngBounds bounds) {
        this.position = position;
        this.bounds = bounds;
    }
}
