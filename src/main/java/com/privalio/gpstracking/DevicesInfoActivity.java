/*
 * Shows one device's details, then the attributes of its positions as key: value lines. The two
 * requests run in sequence: the device lookup fills the text first, and only then are positions
 * fetched and appended below it. The details therefore always come first.
 */
package com.privalio.gpstracking;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.privalio.gpstracking.APIService.WebServiceCallback;
import com.privalio.gpstracking.Model.Device;
import com.privalio.gpstracking.Model.Position;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

/** The device's details and its latest position's attributes, less those the server hides (APP_PREF ui_hide). */
public class DevicesInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final TextView info = new TextView(this);
        info.setPadding(48, 48, 48, 48);
        setContentView(info);
        // The id arrives as a string extra and is parsed here. A missing or non-numeric extra
        // throws before anything is requested.
        final long deviceId = Long.parseLong(getIntent().getStringExtra("deviceId"));
        // ui_hide is a comma-separated list in which spaces around commas are ignored; for
        // example, "speed , ignition" gives [speed, ignition]. When it is unset, the list holds a
        // single empty string.
        final List<String> hidden = Arrays.asList(getSharedPreferences("APP_PREF", MODE_PRIVATE).getString("ui_hide", "").split("\\s*,\\s*"));

        ((MainApplication) getApplication()).getServiceAsync((client, retrofit, service) ->
                service.getDevices(deviceId).enqueue(new WebServiceCallback<List<Device>>(this) {
                    @Override
                    public void onSuccess(Response<List<Device>> response) {
                        // Only the first device of the reply is shown; the query asks for this one
                        // id.
                        Device device = response.body().get(0);
                        // The last update uses a 12-hour clock with an AM/PM marker and is left
                        // blank when the server sent none.
                        info.setText(device.getName() + "\n" + getString(R.string.unique_id) + ": " + device.getUniqueId()
                                + "\n" + getString(R.string.status) + ": " + device.getStatus() + "\n" + getString(R.string.last_update) + ": "
                                + (device.getLastUpdate() == null ? "" : new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a").format(device.getLastUpdate())) + "\n");

                        service.getPositions(deviceId).enqueue(new WebServiceCallback<List<Position>>(DevicesInfoActivity.this) {
                            @Override
                            public void onSuccess(Response<List<Position>> response) {
                                // Each position in the reply adds its attributes in the map's
                                // iteration order, skipping keys listed in hidden.
                                for (Position position : response.body()) {
                                    for (Map.Entry<String, Object> attribute : position.getAttributes().entrySet()) {
                                        if (!hidden.contains(attribute.getKey())) {
                                            info.append(attribute.getKey() + ": " + attribute.getValue() + "\n");
                                        }
                                    }
                                }
                            }
                        });
                    }
                }));
    }
}
