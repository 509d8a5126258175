/* Stand-in for the Google Maps SDK, which needs Google Play services and a map renderer that can not run here. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<LatLng> points;
    private final List<Polyline> map;

    public Polyline(List<LatLng> points, List<Polyline> map) {
        this.points = new ArrayList<>(points);
        this.map = map;
    }

    public List<LatLng> getPoints() { return points; }
    public void remove() { map.remove(this); }
}
