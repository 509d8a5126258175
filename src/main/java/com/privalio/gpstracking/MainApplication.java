/*
 * Holds the single signed-in connection the whole app shares: an HTTP client, its Retrofit
 * instance, the WebService proxy and the user returned by sign-in. getServiceAsync hands these out
 * at once when they exist. Otherwise it queues the caller and, for the first caller only, signs
 * in; answer then tells every queued caller the outcome. removeService drops everything, so the
 * next request signs in again. The app also relays push tokens on request.
 */
package com.privalio.gpstracking;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.privalio.gpstracking.APIService.WebService;
import com.privalio.gpstracking.APIService.WebServiceCallback;
import com.privalio.gpstracking.Fragment.MapFragment;
import com.privalio.gpstracking.Model.User;

import java.net.CookieManager;
import java.util.ArrayList;
import java.util.List;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class MainApplication extends Application {

    /**
     * Callers implement onServiceReady. onFailure is optional, and its default does nothing.
     */
    public interface GetServiceCallback {
        void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service);

        default boolean onFailure() {
            return false;
        }
    }

    private OkHttpClient client;
    private Retrofit retrofit;
    private WebService service;
    private User user;
    /**
     * Callers waiting for the sign-in in flight; a non-empty list means one is already running.
     * Retrofit callbacks that clear it run on the main looper.
     */
    private final List<GetServiceCallback> callbacks = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);

        // the map asks for this install's push token on start
        LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token ->
                        LocalBroadcastManager.getInstance(MainApplication.this)
                                .sendBroadcast(new Intent(MapFragment.EVENT_TOKEN).putExtra(MapFragment.KEY_TOKEN, token)));
            }
        }, new IntentFilter(MapFragment.EVENT_LOGIN));
    }

    public User getSessionUser() {
        return user;
    }

    public void removeService() {
        client = null;
        retrofit = null;
        service = null;
        user = null;
    }

    /** Signs in with APP_PREF url, email and password once, and hands the same client, Retrofit and service to all. */
    public void getServiceAsync(GetServiceCallback callback) {
        // A ready service answers the caller synchronously, before this method returns.
        if (service != null) {
            callback.onServiceReady(client, retrofit, service);
            return;
        }
        callbacks.add(callback);
        // Later callers only join the queue while a sign-in runs, so several screens asking at
        // once cause one login.
        if (callbacks.size() > 1) {
            return;
        }

        SharedPreferences preferences = getSharedPreferences("APP_PREF", MODE_PRIVATE);
        // Each attempt gets a fresh cookie store, so cookies from the sign-in reply are sent only
        // with later calls through this client.
        final OkHttpClient newClient = new OkHttpClient.Builder().cookieJar(new JavaNetCookieJar(new CookieManager())).build();
        // Retrofit needs a base URL ending in a slash, hence the one added to the stored address;
        // callbacks are posted to the main thread.
        final Retrofit newRetrofit = new Retrofit.Builder()
                .baseUrl(preferences.getString("url", null) + "/")
                .client(newClient)
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(JacksonConverterFactory.create())
                .build();
        final WebService newService = newRetrofit.create(WebService.class);

        newService.addSession(preferences.getString("email", null), preferences.getString("password", null))
                .enqueue(new WebServiceCallback<User>(this) {
                    @Override
                    public void onSuccess(Response<User> response) {
                        // The fields are assigned only on success. After a failure the service
                        // stays null, and the next call retries.
                        user = response.body();
                        client = newClient;
                        retrofit = newRetrofit;
                        service = newService;
                        answer(true);
                    }

                    @Override
                    public void onFailure(Call<User> call, Throwable t) {
                        // super shows the error toast before the waiting callers are told.
                        super.onFailure(call, t);
                        answer(false);
                    }
                });
    }

    private void answer(boolean ready) {
        // Copying and clearing first lets a callback call getServiceAsync again, starting a new
        // attempt without disturbing this loop.
        List<GetServiceCallback> waiting = new ArrayList<>(callbacks);
        callbacks.clear();
        for (GetServiceCallback callback : waiting) {
            if (ready) {
                callback.onServiceReady(client, retrofit, service);
            } else {
                callback.onFailure();
            }
        }
    }
}
