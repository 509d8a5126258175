/*
 * Robolectric test base. Before each test it starts a TrackingServer on a free port with the data
 * in data.json. signIn goes through the real login form and waits until the map shows one marker
 * per server device. The class also offers helpers to find markers and views, click and wait.
 * Waiting works by idling the main looper in small steps until a condition holds or ten seconds
 * pass.
 */
package com.privalio.gpstracking;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.privalio.gpstracking.Fragment.MapFragment;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import server.TrackingServer;

/** Starts the server stand-in, and the app from its launcher as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected TrackingServer server;
    protected MainActivity activity;
    protected MapFragment fragment;
    protected GoogleMap map;

    @Before
    public void startServer() throws Exception {
        ServerSocket free = new ServerSocket(0); // a port of its own lets the server restart on it
        free.close();
        server = new TrackingServer(new File("stubs/server/data.json"), free.getLocalPort());
        Robolectric.setupContentProvider(PicassoProvider.class); // Android starts the manifest's providers; Robolectric does not
    }

    @After
    public void stopServer() throws Exception {
        // Shuts down the server's web part after each test.
        server.web.shutdown();
    }

    protected String url() {
        return server.url();
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Checks the condition and fails once 10 s have passed. Otherwise it advances the main
        // looper by 20 ms and sleeps 20 ms of real time, so both posted tasks and network threads
        // make progress.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // A final idle runs whatever has just been posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);
    }

    protected LoginActivity submitLogin(String url, String email, String password) {
        // setup takes the activity through create, start and resume, so with no stored sign-in the
        // form is on screen.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.url)).setText(url);
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        return login;
    }

    protected void signIn(String email, String password) throws Exception {
        LoginActivity login = submitLogin(url(), email, password);
        // The login screen starts MainActivity only after sign-in succeeds; the test then builds
        // MainActivity from that intent itself.
        waitFor("the map to open", () -> shadowOf(login).peekNextStartedActivity() != null);
        activity = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        fragment = (MapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_fragment);
        SupportMapFragment mapFragment = (SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map);
        // getMapAsync may answer later, so the wait below polls map.
        mapFragment.getMapAsync(googleMap -> map = googleMap);
        // With no local server, as in AppRunner, any ready map ends the wait.
        waitFor("markers", () -> map != null && (server == null || map.getMarkers().size() == server.devices.size()));
    }

    protected Marker marker(String title) {
        // Throws if no marker has that title.
        return map.getMarkers().stream().filter(marker -> marker.getTitle().equals(title)).findFirst().get();
    }

    protected <T extends View> T view(int id) {
        return fragment.requireView().findViewById(id);
    }

    protected void click(int id) {
        view(id).performClick();
        // Idling afterwards runs what the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static <T> T content(Activity screen) {
        // The first child of the content frame is the view passed to setContentView; the cast to T
        // is unchecked.
        return (T) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void report(String query) throws Exception {
        // Sends a GET to the server root with the given query; for example, report("id=1")
        // requests /?id=1. The reply is closed unread.
        new OkHttpClient().newCall(new Request.Builder().url(server.url() + "/?" + query).build()).execute().close();
    }
}
