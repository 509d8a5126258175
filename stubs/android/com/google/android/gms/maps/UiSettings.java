/* Stand-in for the Google Maps SDK, which needs Google Play services and a map renderer that can not run here. */
package com.google.android.gms.maps;

/** The stand-in draws no map controls. */
public class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {}
    public void setCompassEnabled(boolean enabled) {}
    public void setMyLocationButtonEnabled(boolean enabled) {}
}
