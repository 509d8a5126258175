/*
 * Lists the commands and sends the chosen one for the device through the shared service, showing a
 * toast once the server accepts it.
 */
package com.privalio.gpstracking.Dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.privalio.gpstracking.APIService.WebServiceCallback;
import com.privalio.gpstracking.MainApplication;
import com.privalio.gpstracking.R;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

/** Blocks (engineStop) or unblocks (engineResume) the device given in argument "deviceID". */
public class SendDeviceCommand extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The application context stays usable for the toast after the item click has closed the
        // dialog.
        final Context context = getActivity().getApplicationContext();
        final MainApplication application = (MainApplication) getActivity().getApplication();
        // One map is built per dialog. deviceId is set once here, and type is overwritten on each
        // pick before sending.
        final Map<String, Object> command = new HashMap<>();
        command.put("deviceId", Long.parseLong(getArguments().getString("deviceID")));

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.send_command)
                .setItems(R.array.commands, (dialog, which) -> {
                    // Item 0 maps to engineStop, and any other item maps to engineResume.
                    command.put("type", which == 0 ? "engineStop" : "engineResume");
                    application.getServiceAsync((client, retrofit, service) ->
                            service.sendCommand(command).enqueue(new WebServiceCallback<Object>(context) {
                                @Override
                                public void onSuccess(Response<Object> response) {
                                    Toast.makeText(context, R.string.command_sent, Toast.LENGTH_SHORT).show();
                                }
                            }));
                })
                .create();
    }
}
