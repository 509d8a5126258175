/* Stand-in for Firebase: no push service can be reached here; the token is a random one issued once per install. */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {
    public static FirebaseMessaging getInstance() {
        // A new object each call, where Firebase hands back one shared instance.
        return new FirebaseMessaging();
    }

    public Task<String> getToken() {
        SharedPreferences preferences = FirebaseApp.getInstance().getApplicationContext()
                .getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE);
        if (!preferences.contains("token")) {
            preferences.edit().putString("token", UUID.randomUUID().toString()).apply();
        }
        return Tasks.forResult(preferences.getString("token", null));
    }
}
