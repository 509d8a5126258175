/*
 * Checks the live map after sign-in. Each device gets a marker whose icon reflects its category or
 * status and whose rotation follows its course, and the camera first fits all markers. A position
 * reported later moves the marker, turns it to the new bearing and switches its icon to online.
 */
package com.privalio.gpstracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;

public class LiveDevicesTest extends AppTestBase {

    /**
     * Robolectric's shadow bitmap describes how the bitmap was made, so finding a resource name in
     * that description shows which marker drawable was used.
     */
    static String icon(Marker marker) {
        return shadowOf(marker.getIcon().getBitmap()).getDescription();
    }

    @Test
    public void markersShowEachDeviceByCategoryOrStatusAndCourseAndTheCameraFitsThem() throws Exception {
        signIn("ana@example.com", "ana123");
        Marker car = marker("Carro da Ana"), moto = marker("Moto Entregas");
        assertTrue(icon(car), icon(car).contains("marker_car_online"));
        assertTrue(icon(moto), icon(moto).contains("marker_arrow_offline"));
        assertEquals(90, car.getRotation(), 0.01);
        assertEquals(180, moto.getRotation(), 0.01);
        // The fitted camera centres between the two devices: (-23.5614 + -23.5329) / 2 =
        // -23.54715.
        assertEquals((-23.5614 - 23.5329) / 2, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals((-46.6559 - 46.6395) / 2, map.getCameraPosition().target.longitude, 1e-6);
    }

    @Test
    public void aReportedPositionMovesItsMarker() throws Exception {
        signIn("ana@example.com", "ana123");
        Marker moto = marker("Moto Entregas");
        report("id=100002&lat=-23.54&lon=-46.62&speed=20&bearing=45");
        waitFor("the marker to move", () -> Math.abs(moto.getPosition().latitude + 23.54) < 1e-6);
        assertEquals(-46.62, moto.getPosition().longitude, 1e-6);
        assertEquals(45, moto.getRotation(), 0.01);
        assertTrue(icon(moto), icon(moto).contains("marker_arrow_online"));
    }
}
