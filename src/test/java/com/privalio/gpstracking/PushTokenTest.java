/*
 * Checks that signing in stores this install's messaging token in the user's notificationTokens
 * attribute. The token is appended after tokens already there and is not added a second time.
 */
package com.privalio.gpstracking;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

public class PushTokenTest extends AppTestBase {

    /**
     * The install token is read from the firebase_messaging preferences file.
     */
    String token() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("firebase_messaging", 0).getString("token", null);
    }

    Object tokens(int user) {
        return ((Map<?, ?>) server.users.get(user).get("attributes")).get("notificationTokens");
    }

    @Test
    public void signInRegistersThisInstallTokenWithTheUser() throws Exception {
        signIn("ana@example.com", "ana123");
        waitFor("the token", () -> tokens(0) != null);
        assertEquals(token(), tokens(0));
    }

    @Test
    public void aKnownTokenIsNotAddedAgainAndOtherTokensStay() throws Exception {
        signIn("bruno@example.com", "bruno123");
        // Waits until the value is no longer the old token alone, meaning the new token was
        // appended after a comma.
        waitFor("the token", () -> !"token-antigo".equals(tokens(1)));
        assertEquals("token-antigo," + token(), tokens(1));
        server.users.get(1).put("attributes", new HashMap<>()); // the next update writes it back
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the next update", () -> tokens(1) != null);
        assertEquals("token-antigo," + token(), tokens(1));
    }
}
