/*
 * Lists the user's devices, each as name and status, once the shared service is ready. The picked
 * device's id is returned to the caller as the extra deviceId with MapFragment.RESULT_SUCCESS, and
 * the screen then closes.
 */
package com.privalio.gpstracking;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.privalio.gpstracking.APIService.WebServiceCallback;
import com.privalio.gpstracking.Fragment.MapFragment;
import com.privalio.gpstracking.Model.Device;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class DevicesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list is on screen empty at once and is filled when the reply arrives.
        final ListView list = new ListView(this);
        setContentView(list);

        ((MainApplication) getApplication()).getServiceAsync((client, retrofit, service) ->
                service.getDevices().enqueue(new WebServiceCallback<List<Device>>(this) {
                    @Override
                    public void onSuccess(Response<List<Device>> response) {
                        final List<Device> devices = response.body();
                        List<String> names = new ArrayList<>();
                        // Names are added in the order of devices, so a row's position is also its
                        // index in devices; the click handler depends on this.
                        for (Device device : devices) {
                            names.add(device.getName() + " (" + device.getStatus() + ")");
                        }
                        list.setAdapter(new ArrayAdapter<>(DevicesActivity.this, android.R.layout.simple_list_item_1, names));
                        list.setOnItemClickListener((parent, view, position, id) -> {
                            // The id is put as a long extra, so the receiver must read it as a
                            // long.
                            setResult(MapFragment.RESULT_SUCCESS, new Intent().putExtra("deviceId", devices.get(position).getId()));
                            finish();
                        });
                    }
                }));
    }
}
