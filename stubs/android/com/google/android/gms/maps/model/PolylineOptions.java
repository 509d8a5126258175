/* Stand-in for the Google Maps SDK, which needs Google Play services and a map renderer that can not run here. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Only the points are kept: the stand-in draws nothing. */
public final class PolylineOptions {
    private final List<LatLng> points = new ArrayList<>();

    public PolylineOptions add(LatLng point) { points.add(point); return this; }
    public PolylineOptions width(float width) { return this; }
    public PolylineOptions color(int color) { return this; }
    public PolylineOptions geodesic(boolean geodesic) { return this; }
    public List<LatLng> getPoints() { return points; }
}
