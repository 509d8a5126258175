/*
 * Opens each options-menu entry of the map screen after sign-in and checks where it leads: web
 * pages on the test server, the about text with the app version, the period report dialog, the
 * password-change dialog, logout to the sign-in form, and external links. When an item starts
 * another screen, the test builds that activity from the captured intent.
 */
package com.privalio.gpstracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MenuTest extends AppTestBase {

    /**
     * Idles the main looper so work posted by the menu handler runs, then returns the next started
     * activity's intent, or null if none was started.
     */
    Intent menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    <T> T screen(Intent intent) throws Exception {
        // Builds the activity class the intent names, with that intent, and passes it to content;
        // the result is cast unchecked to the caller's type.
        return content(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get());
    }

    @Test
    public void screensShowTheirPlatformPagesAndTheAppVersion() throws Exception {
        signIn("ana@example.com", "ana123");
        int[] items = {R.id.action_contract, R.id.action_privacy, R.id.action_financial, R.id.action_invoice, R.id.web_view};
        // Paths pair with items by index, and the last item expects the server root with no path.
        String[] pages = {"/contract", "/privacy", "/financial", "/invoice", ""};
        for (int i = 0; i < items.length; i++) {
            assertEquals(server.url() + pages[i], shadowOf((WebView) screen(menu(items[i]))).getLastLoadedUrl());
        }
        assertEquals("GPS Tracking 1.0", ((TextView) screen(menu(R.id.action_about))).getText().toString());
    }

    @Test
    public void reportListsThePeriodPositionsOrSaysThereAreNone() throws Exception {
        signIn("ana@example.com", "ana123");
        // Timestamped a minute ago so it falls in today's period. Speed 10 shows as 18.5 km/h,
        // since 10 × 1.852 = 18.52.
        report("id=100001&lat=-23.562&lon=-46.657&speed=10&address=Rua%20Augusta&timestamp=" + (System.currentTimeMillis() / 1000 - 60));
        map.clickMarker(marker("Carro da Ana"));
        menu(R.id.action_report);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's TextView receives the report text after each period choice.
        TextView result = (TextView) shadowOf(dialog).getView();
        shadowOf(dialog).clickOnItem(0);
        waitFor("today's route", () -> result.getText().toString().endsWith("  18.5 km/h  Rua Augusta\n"));
        shadowOf(dialog).clickOnItem(1);
        // The second period holds no positions, so the text becomes the no-data message.
        waitFor("no data", () -> result.getText().toString().equals("Sem dados no período"));
    }

    @Test
    public void passwordChangeNeedsTwoEqualEntriesAndHoldsForTheNextSignIn() throws Exception {
        signIn("ana@example.com", "ana123");
        menu(R.id.change_password);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view holds the new password at child 0 and its confirmation at child 1.
        EditText password = (EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        EditText confirmation = (EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(1);
        password.setText("nova123");
        confirmation.setText("outra");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("As senhas não conferem", confirmation.getError().toString());
        confirmation.setText("nova123");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the change", () -> "Senha alterada".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(dialog.isShowing());
        // The new password is saved both on the server user and in local preferences.
        assertEquals("nova123", server.users.get(0).get("password"));
        assertEquals("nova123", preferences().getString("password", null));
    }

    @Test
    public void changePasswordIsHiddenForAReadonlyUser() throws Exception {
        signIn("bruno@example.com", "bruno123");
        // The second test user is read-only, so the change-password item is hidden.
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.change_password).isVisible());
    }

    @Test
    public void logoutEndsAtTheSignInForm() throws Exception {
        signIn("ana@example.com", "ana123");
        Intent login = menu(R.id.action_logout);
        // Logout finishes the map screen, clears the session user and starts a sign-in screen that
        // shows its form.
        assertTrue(activity.isFinishing());
        assertNull(((MainApplication) activity.getApplication()).getSessionUser());
        assertNotNull(Robolectric.buildActivity(LoginActivity.class, login).setup().get().findViewById(R.id.login));
    }

    @Test
    public void serviceSupportTelegramAndProVersionOpenTheirLinks() throws Exception {
        signIn("ana@example.com", "ana123");
        assertTrue(menu(R.id.action_service).getDataString().startsWith("https://api.whatsapp.com/send?phone=5511900000000&text=Preciso"));
        assertEquals("https://api.whatsapp.com/send?phone=5511900000001&text=Olá, preciso de suporte", menu(R.id.action_suporte).getDataString());
        assertEquals("https://t.me/gpsplatformsuporte", menu(R.id.action_telegram).getDataString());
        assertEquals("https://play.google.com/store/apps/details?id=com.privalio.gpspro", menu(R.id.pro_version).getDataString());
    }
}
