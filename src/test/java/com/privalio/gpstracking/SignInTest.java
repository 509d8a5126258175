/*
 * Covers the sign-in screen against the test server. A successful sign-in opens the map and stores
 * the URL, password and an authenticated flag in preferences. An empty field stops the form before
 * any request, and a refused password keeps the screen open. Stored credentials let a later start
 * skip the form.
 */
package com.privalio.gpstracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTestBase {

    @Test
    public void signInOpensTheMapAndStoresTheSession() throws Exception {
        signIn("ana@example.com", "ana123");
        assertEquals(server.url(), preferences().getString("url", null));
        assertEquals("ana123", preferences().getString("password", null));
        assertTrue(preferences().getBoolean("authenticated", false));
        assertEquals("Ana Souza", ((MainApplication) activity.getApplication()).getSessionUser().getName());
    }

    @Test
    public void emptyFieldGetsAnErrorAndNothingIsSent() {
        // Only the empty email gets an error, and a request count of 0 shows that validation runs
        // before any network call.
        LoginActivity login = submitLogin(server.url(), "", "ana123");
        assertNotNull(((EditText) login.findViewById(R.id.email)).getError());
        assertNull(((EditText) login.findViewById(R.id.password)).getError());
        assertEquals(0, server.web.getRequestCount());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsTheRefusalAndStays() throws Exception {
        // A trailing slash on the URL still reaches the server, which refuses the wrong password.
        LoginActivity login = submitLogin(server.url() + "/", "ana@example.com", "errada");
        waitFor("the refusal", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Usuário ou senha inválidos", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(preferences().getBoolean("authenticated", false));
    }

    @Test
    public void nextStartSignsInWithStoredValuesWithoutTheForm() throws Exception {
        preferences().edit().putString("url", server.url()).putString("email", "ana@example.com")
                .putString("password", "ana123").putBoolean("authenticated", true).apply();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The login button is absent because the form is not shown; the map opens from the stored
        // values alone.
        assertNull(login.findViewById(R.id.login));
        waitFor("the map to open", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
