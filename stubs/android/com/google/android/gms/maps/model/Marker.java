/* Stand-in for the Google Maps SDK, which needs Google Play services and a map renderer that can not run here. */
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;
    private String title;
    private BitmapDescriptor icon;
    private float rotation;
    private Object tag;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
        icon = options.icon;
        rotation = options.rotation;
    }

    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public BitmapDescriptor getIcon() { return icon; }
    public void setIcon(BitmapDescriptor icon) { this.icon = icon; }
    public float getRotation() { return rotation; }
    public void setRotation(float rotation) { this.rotation = rotation; }
    /**
     * Flat is dropped and showInfoWindow shows nothing, unlike the SDK's marker.
     */
    public void setFlat(boolean flat) {}
    public Object getTag() { return tag; }
    public void setTag(Object tag) { this.tag = tag; }
    public void showInfoWindow() {}
}
