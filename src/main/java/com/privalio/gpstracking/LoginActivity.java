/*
 * Gets the app signed in. After an earlier successful sign-in, it signs in straight away with the
 * stored server, email and password; otherwise it shows the form, stores what was typed and then
 * signs in. Success opens MainActivity and closes this screen. Failure brings up the form if it is
 * not already on screen.
 */
package com.privalio.gpstracking;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.privalio.gpstracking.APIService.WebService;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

public class LoginActivity extends AppCompatActivity {

    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("APP_PREF", MODE_PRIVATE);
        // The flag is set only after a sign-in has succeeded.
        if (preferences.getBoolean("authenticated", false)) {
            signIn();
        } else {
            showForm();
        }
    }

    private void showForm() {
        setContentView(R.layout.activity_login);
        final EditText url = findViewById(R.id.url);
        final EditText email = findViewById(R.id.email);
        final EditText password = findViewById(R.id.password);
        url.setText(preferences.getString("url", null));
        email.setText(preferences.getString("email", null));

        findViewById(R.id.login).setOnClickListener(v -> {
            boolean filled = true;
            // Every empty field gets its own error, not just the first one, and whitespace alone
            // counts as empty.
            for (EditText field : new EditText[]{url, email, password}) {
                if (field.getText().toString().trim().isEmpty()) {
                    field.setError(getString(R.string.field_required));
                    filled = false;
                }
            }
            if (filled) {
                // Trailing slashes are stripped, for example "host/app//" becomes "host/app".
                // MainApplication and the web pages add their own slash. The password is stored
                // untrimmed.
                preferences.edit()
                        .putString("url", url.getText().toString().trim().replaceAll("/+$", ""))
                        .putString("email", email.getText().toString().trim())
                        .putString("password", password.getText().toString())
                        .apply();
                // apply updates the in-memory preferences at once, so the sign-in below reads the
                // values just stored.
                signIn();
            }
        });
    }

    private void signIn() {
        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                preferences.edit().putBoolean("authenticated", true).apply();
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                finish();
            }

            @Override
            public boolean onFailure() {
                // A missing login button means the form is not showing, as happens when an
                // automatic sign-in fails.
                if (findViewById(R.id.login) == null) {
                    showForm();
                }
                return false;
            }
        });
    }
}
