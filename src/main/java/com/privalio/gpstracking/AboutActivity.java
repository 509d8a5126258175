/*
 * Shows the app name, followed by the installed version name, in a padded text view.
 */
package com.privalio.gpstracking;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setPadding(48, 48, 48, 48);
        setContentView(text);
        // The version comes from the package manager. If it does not know this package, only the
        // name is shown.
        try {
            text.setText(getString(R.string.app_name) + " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            text.setText(R.string.app_name);
        }
    }
}
