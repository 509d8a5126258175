/*
 * Drives the map screen's controls after sign-in against the test server. Tapping a marker fills
 * and expands the bottom sheet and centres the camera, and a position report for that device then
 * draws its route; a map tap or the reset button hides the sheet again. Sheet texts and icons
 * follow the device's status and position attributes, and the traffic and map-type buttons toggle
 * both the map and their own backgrounds. Also covered: the retry dialog after the server goes
 * away, the kept hide-attributes setting, the ads and the location permission.
 */
package com.privalio.gpstracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.facebook.ads.AdView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;

public class MapControlsTest extends AppTestBase {

    /**
     * Robolectric records which resource a drawable was created from, so icons compare directly
     * with R.drawable ids.
     */
    int icon(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    void waitForSheet(int state) throws InterruptedException {
        waitFor("sheet state " + state, () -> BottomSheetBehavior.from(view(R.id.bottom_sheet)).getState() == state);
    }

    @Test
    public void tappedMarkerFillsTheSheetCentresTheCameraAndDrawsItsRoute() throws Exception {
        // Gives the first device a Base64 photo encoded from a PNG in the app's own resources, so
        // the sheet's photo view should end up holding a decoded BitmapDrawable.
        server.devices.get(0).put("photo", Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get("src/main/res/mipmap/ic_launcher_foreground.png"))));
        signIn("ana@example.com", "ana123");
        map.clickMarker(marker("Carro da Ana"));
        waitForSheet(BottomSheetBehavior.STATE_EXPANDED);
        assertEquals("Carro da Ana", text(R.id.device_name));
        // Only the prefix is checked, because the elapsed time after it depends on the clock.
        assertTrue(text(R.id.status), text(R.id.status).startsWith("Parado há "));
        assertEquals("Av. Paulista, 1578, São Paulo", text(R.id.address));
        assertTrue(text(R.id.last_update).startsWith("Última atualização: 01-12-2026"));
        assertEquals(R.drawable.ic_ignition_off_24, icon(R.id.imgIgnitionStatus));
        assertEquals(R.drawable.unlocked, icon(R.id.imgBlockedStatus));
        assertEquals(R.drawable.ic_battery_not_charge, icon(R.id.imgBatteryStatus));
        assertEquals("80%", text(R.id.txtBatteryPercent));
        assertTrue(((ImageView) view(R.id.device_photo)).getDrawable() instanceof BitmapDrawable);
        assertEquals(-23.5614, map.getCameraPosition().target.latitude, 1e-6);

        // The route is drawn only after a position report arrives for the selected device, and its
        // first point is that reported position.
        report("id=100001&lat=-23.5620&lon=-46.6570");
        waitFor("the route", () -> map.getPolylines().size() == 1);
        assertEquals(-23.5620, map.getPolylines().get(0).getPoints().get(0).latitude, 1e-6);
    }

    @Test
    public void sheetStatusAddressAndIconsFollowThePosition() throws Exception {
        // Adds a third device with status unknown and a position without attributes, used below
        // for the unknown-status text.
        server.devices.add(Map.of("id", 3, "name", "Van", "status", "unknown"));
        server.positions.add(Map.of("deviceId", 3, "fixTime", "2026-12-01T08:00:00Z", "attributes", Map.of()));
        signIn("ana@example.com", "ana123");
        map.clickMarker(marker("Moto Entregas"));
        assertTrue(text(R.id.status).startsWith("Offline há "));
        assertEquals(View.GONE, view(R.id.address).getVisibility());
        assertEquals(R.drawable.ic_unknown_lock_24, icon(R.id.imgBlockedStatus));
        assertEquals("0%", text(R.id.txtBatteryPercent));

        map.clickMarker(marker("Van"));
        assertTrue(text(R.id.status).startsWith("Desconhecido há "));

        // Reports movement with ignition, block and charging all true and battery at 55, which
        // should switch every sheet icon checked below.
        report("id=100002&lat=-23.54&lon=-46.62&speed=20&ignition=true&blocked=true&charge=true&batteryLevel=55");
        waitFor("the moving device", () -> Math.abs(marker("Moto Entregas").getPosition().latitude + 23.54) < 1e-6);
        // Selecting the device again fills the sheet from its new position.
        map.clickMarker(marker("Moto Entregas"));
        // Speed 20 is shown as 37.0 km/h: 20 × 1.852 = 37.04, rounded to one decimal, so reported
        // speeds are converted from knots.
        assertEquals("Em movimento 37.0 km/h", text(R.id.status));
        assertEquals(R.drawable.online, icon(R.id.status_image));
        assertEquals(R.drawable.ic_ignition_on_24, icon(R.id.imgIgnitionStatus));
        assertEquals(R.drawable.lock, icon(R.id.imgBlockedStatus));
        assertEquals(R.drawable.ic_battery_charging_full_24, icon(R.id.imgBatteryStatus));
        // A battery level taken from a report is shown with a decimal (55.0%), while the levels
        // loaded at sign-in appear as whole numbers such as 80%.
        assertEquals("55.0%", text(R.id.txtBatteryPercent));
    }

    @Test
    public void mapTapHidesTheSheetAndClearsTheRoute() throws Exception {
        signIn("ana@example.com", "ana123");
        map.clickMarker(marker("Carro da Ana"));
        report("id=100001&lat=-23.5620&lon=-46.6570");
        waitFor("the route", () -> map.getPolylines().size() == 1);
        map.clickMap(new LatLng(-23.5, -46.6));
        waitForSheet(BottomSheetBehavior.STATE_HIDDEN);
        assertTrue(map.getPolylines().isEmpty());
    }

    @Test
    public void resetFitsAllDevicesOrSaysThereAreNone() throws Exception {
        signIn("ana@example.com", "ana123");
        map.clickMarker(marker("Carro da Ana"));
        click(R.id.reset_map);
        // The camera zooms back out from zoom 18, which selecting a device uses, and then fits
        // both devices again.
        waitFor("the camera", () -> map.getCameraPosition().zoom < 18);
        assertEquals((-23.5614 - 23.5329) / 2, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals("Mostrando todos os dispositivos", ShadowToast.getTextOfLatestToast());
        waitForSheet(BottomSheetBehavior.STATE_HIDDEN);
    }

    @Test
    public void resetWithoutDevicesSaysSo() throws Exception {
        server.devices.clear();
        signIn("ana@example.com", "ana123");
        click(R.id.reset_map);
        assertEquals("Nenhum dispositivo vinculado", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void togglesSwitchTrafficAndMapTypeWithTheirIcons() throws Exception {
        signIn("ana@example.com", "ana123");
        View traffic = view(R.id.layer_traffic), layer = view(R.id.map_layer);
        traffic.performClick();
        layer.performClick();
        assertTrue(map.isTrafficEnabled());
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        assertEquals(R.drawable.traffic_light, shadowOf(traffic.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.satellite_e, shadowOf(layer.getBackground()).getCreatedFromResId());
        traffic.performClick();
        layer.performClick();
        assertFalse(map.isTrafficEnabled());
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        assertEquals(R.drawable.traffic_lightd, shadowOf(traffic.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.satellite_d, shadowOf(layer.getBackground()).getCreatedFromResId());
    }

    @Test
    public void lostConnectionOffersRetryWhichBringsTheDevicesBack() throws Exception {
        signIn("ana@example.com", "ana123");
        // Shutting the test server down cuts the live connection, which should bring up the retry
        // dialog.
        server.web.shutdown();
        waitFor("the retry dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Conexão perdida", shadowOf(retry).getTitle().toString());
        MockWebServer restarted = new MockWebServer();
        restarted.setDispatcher(server);
        // A new server on the same loopback port with the same dispatcher lets the app reach the
        // same data again, because it keeps using the stored server URL.
        restarted.start(InetAddress.getByName("127.0.0.1"), server.web.getPort());
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Retrying should open one new live socket, and the report after it proves that updates
        // flow again.
        waitFor("a new socket", () -> server.sockets.size() == 1);
        report("id=100002&lat=-23.54&lon=-46.62");
        waitFor("the marker to move", () -> Math.abs(marker("Moto Entregas").getPosition().latitude + 23.54) < 1e-6);
        restarted.shutdown();
    }

    @Test
    public void serverAttributeHidePositionAttributesIsKept() throws Exception {
        signIn("ana@example.com", "ana123");
        // The user's server-side list of hidden position attributes is copied into local
        // preferences under ui_hide.
        waitFor("ui_hide", () -> "distance,totalDistance".equals(preferences().getString("ui_hide", null)));
    }

    @Test
    public void bannerSitsInItsContainerAndTheInterstitialEndsWithNoFill() throws Exception {
        signIn("ana@example.com", "ana123");
        // The banner stub is a plain view placed as the container's first child. The interstitial
        // stub fails with no fill, and the app logs that under the Ad tag.
        assertTrue(((LinearLayout) view(R.id.banner_container)).getChildAt(0) instanceof AdView);
        assertTrue(ShadowLog.getLogsForTag("Ad").stream().anyMatch(log -> log.msg.equals("Interstitial ad failed to load: No fill")));
    }

    @Test
    public void locationIsAskedForWhenMissingAndShownWhenGranted() throws Exception {
        signIn("ana@example.com", "ana123");
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(map.isMyLocationEnabled());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Clearing the authenticated flag stops the next start from signing in with stored values.
        // The second sign-in therefore repeats the whole flow, this time with the permission
        // granted.
        preferences().edit().putBoolean("authenticated", false).apply();
        signIn("ana@example.com", "ana123");
        assertTrue(map.isMyLocationEnabled());
    }
}
