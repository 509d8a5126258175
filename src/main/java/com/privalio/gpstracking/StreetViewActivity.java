/*
 * Opens a Google Maps street-level panorama at the latitude and longitude string extras, instead
 * of the stored server address.
 */
package com.privalio.gpstracking;

public class StreetViewActivity extends WebViewActivity {

    @Override
    protected String getUrl() {
        return "https://www.google.com/maps/@?api=1&map_action=pano&viewpoint="
                + getIntent().getStringExtra("latitude") + "," + getIntent().getStringExtra("longitude");
    }
}
