/*
 * Checks the map screen's actions on the selected device: street view, device info, the block
 * command, directions, calling, WhatsApp support, and selection from the device list or by id.
 * Before any marker is tapped, these actions refuse with a message. Afterwards they start an
 * activity or send a request, and this class takes each started intent from the map activity and
 * builds or inspects it.
 */
package com.privalio.gpstracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class SelectedDeviceTest extends AppTestBase {

    /**
     * Takes the next intent the map activity started and removes it from Robolectric's queue.
     */
    Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void streetViewShowsTheSelectedDevicePlaceOrAsksForADevice() throws Exception {
        signIn("ana@example.com", "ana123");
        click(R.id.street_view);
        // With no device selected, the button shows a dialog asking for one.
        assertEquals("Selecione um dispositivo no mapa", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        map.clickMarker(marker("Carro da Ana"));
        click(R.id.street_view);
        StreetViewActivity street = Robolectric.buildActivity(StreetViewActivity.class, next()).setup().get();
        // The panorama viewpoint is the selected device's latitude and longitude.
        assertEquals("https://www.google.com/maps/@?api=1&map_action=pano&viewpoint=-23.5614,-46.6559",
                shadowOf((WebView) content(street)).getLastLoadedUrl());
    }

    @Test
    public void infoShowsTheSelectedDeviceLessHiddenAttributes() throws Exception {
        signIn("ana@example.com", "ana123");
        // Waits for the hidden-attribute list to be stored, so the info screen can leave those
        // attributes out.
        waitFor("ui_hide", () -> preferences().contains("ui_hide"));
        map.clickMarker(marker("Carro da Ana"));
        click(R.id.device_info);
        TextView info = content(Robolectric.buildActivity(DevicesInfoActivity.class, next()).setup().get());
        // The attributes appear after a load, so the test waits for one of them before checking
        // the header and that distance is missing.
        waitFor("the attributes", () -> info.getText().toString().contains("batteryLevel: 80"));
        assertTrue(info.getText().toString().startsWith("Carro da Ana\nIdentificador: 100001\nStatus: online\n"));
        assertFalse(info.getText().toString().contains("distance"));
    }

    @Test
    public void blockIsSentForTheSelectedDeviceAndRefusedWithoutOne() throws Exception {
        signIn("ana@example.com", "ana123");
        click(R.id.command_send);
        // Item 0 of the command dialog is the block command. With no device selected, it is
        // refused as an unknown device.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor("the refusal", () -> "Dispositivo desconhecido".equals(ShadowToast.getTextOfLatestToast()));
        map.clickMarker(marker("Carro da Ana"));
        click(R.id.command_send);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor("the command", () -> "Comando enviado".equals(ShadowToast.getTextOfLatestToast()));
        // The command names the device by its server id 1, not by its identifier 100001.
        assertEquals(Map.of("deviceId", 1, "type", "engineStop"), server.commands.get(0));
    }

    @Test
    public void directionsCallAndWhatsAppOpenTheirIntents() throws Exception {
        signIn("ana@example.com", "ana123");
        click(R.id.direction);
        assertEquals("Selecione um dispositivo no mapa", ShadowToast.getTextOfLatestToast());
        map.clickMarker(marker("Carro da Ana"));
        click(R.id.direction);
        Intent intent = next();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The destination is the device's coordinates, with the comma URL-encoded as %2C.
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=-23.5614%2C-46.6559", intent.getDataString());
        click(R.id.btLigar);
        intent = next();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel:08000000000", intent.getDataString());
        click(R.id.support_contact);
        assertEquals("https://api.whatsapp.com/send?phone=5511900000000&text=Olá, preciso de suporte", next().getDataString());
    }

    @Test
    public void deviceChosenFromTheListIsFocusedAndItsRouteGrows() throws Exception {
        signIn("ana@example.com", "ana123");
        shadowOf(activity).clickMenuItem(R.id.action_devices);
        // The device list is started for a result. Robolectric does not deliver that result, so
        // the code and intent are handed back by hand below.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        DevicesActivity devices = Robolectric.buildActivity(DevicesActivity.class, request.intent).setup().get();
        ListView list = content(devices);
        waitFor("the list", () -> list.getAdapter() != null);
        // Each item reads as the name followed by the status in parentheses; index 1 is the second
        // device.
        assertEquals("Moto Entregas (offline)", list.getAdapter().getItem(1));
        shadowOf(list).performItemClick(1);
        assertTrue(devices.isFinishing());
        shadowOf(activity).receiveResult(request.intent, shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());
        assertEquals(-23.5329, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals("Moto Entregas", text(R.id.device_name));
        report("id=100002&lat=-23.54&lon=-46.62");
        waitFor("the route", () -> map.getPolylines().size() == 1);
    }

    @Test
    public void focusDeviceSelectsAndCentresIt() throws Exception {
        signIn("ana@example.com", "ana123");
        // FocusDevice takes the server id: 2 selects the second device, centres on it at zoom 18
        // and fills the sheet, all without a marker tap.
        fragment.FocusDevice(2);
        assertEquals(-23.5329, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(18, map.getCameraPosition().zoom, 0.01);
        assertEquals("Moto Entregas", text(R.id.device_name));
    }
}
