/*
 * Drives the real app against a live server named by system properties. For a set time, it prints
 * the map's markers whenever any title, position or rotation changes.
 */
package com.privalio.gpstracking;

import com.google.android.gms.maps.model.Marker;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Not in the test suite: the app from its launcher against -Durl, -Demail, -Dpassword; prints the markers for -Dseconds. */
public class AppRunner extends AppTestBase {

    /**
     * No local server is started; only Picasso's content provider is set up.
     */
    @Override
    public void startServer() {
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @Override
    public void stopServer() {
    }

    @Override
    protected String url() {
        return System.getProperty("url");
    }

    @Test
    public void run() throws Exception {
        signIn(System.getProperty("email"), System.getProperty("password"));
        String shown = "";
        // Runs for the seconds property, which defaults to 30; for example, -Dseconds=60 loops for
        // a minute.
        for (long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 30); System.currentTimeMillis() < end; ) {
            // With a condition that is already true, waitFor only idles the main looper once,
            // letting posted updates reach the map.
            waitFor("a second", () -> true);
            Thread.sleep(500);
            StringBuilder now = new StringBuilder();
            for (Marker marker : map.getMarkers()) {
                now.append(marker.getTitle() + " " + marker.getPosition() + " course " + marker.getRotation() + "\n");
            }
            if (!now.toString().equals(shown)) {
                System.out.print("[map]\n" + now);
                shown = now.toString();
            }
        }
    }
}
