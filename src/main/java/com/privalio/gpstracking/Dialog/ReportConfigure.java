/*
 * Offers three periods in a single-choice list. Each pick computes a start and an end time,
 * requests that route for the device, and writes one line per position into the text view inside
 * the same dialog. Each pick replaces the previous pick's result.
 */
package com.privalio.gpstracking.Dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.privalio.gpstracking.APIService.WebServiceCallback;
import com.privalio.gpstracking.MainApplication;
import com.privalio.gpstracking.Model.Position;
import com.privalio.gpstracking.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import retrofit2.Response;

/** The route of the device given in argument "deviceID" for a chosen period: today, yesterday or the last 7 days. */
public class ReportConfigure extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity();
        final MainApplication application = (MainApplication) getActivity().getApplication();
        // The argument key is deviceID, and it holds the id as a string.
        final long deviceId = Long.parseLong(getArguments().getString("deviceID"));
        final TextView result = new TextView(context);
        result.setPadding(48, 24, 48, 24);

        return new AlertDialog.Builder(context)
                .setTitle(R.string.action_report)
                .setSingleChoiceItems(R.array.report_periods, -1, (dialog, which) -> {
                    Calendar from = Calendar.getInstance();
                    // Start is midnight minus 0, 1 or 6 days for choices 0, 1 and 2, so the 7-day
                    // choice covers today and the six days before. The lenient Calendar rolls a
                    // negative date into the month before; for example, the 3rd minus 6 days
                    // becomes the 28th after a 31-day month.
                    from.set(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DATE) - new int[]{0, 1, 6}[which], 0, 0, 0);
                    Calendar to = Calendar.getInstance();
                    // Only the yesterday choice ends at today's midnight; the other choices end
                    // now.
                    if (which == 1) {
                        to.set(to.get(Calendar.YEAR), to.get(Calendar.MONTH), to.get(Calendar.DATE), 0, 0, 0);
                    }
                    // XXX writes the zone offset, for example -03:00, so the server gets local
                    // times with their offset; milliseconds are dropped.
                    SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
                    application.getServiceAsync((client, retrofit, service) ->
                            service.getRoute(deviceId, iso.format(from.getTime()), iso.format(to.getTime()))
                                    .enqueue(new WebServiceCallback<List<Position>>(context) {
                                        @Override
                                        public void onSuccess(Response<List<Position>> response) {
                                            SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                                            // An empty route shows the no_data text. Otherwise the
                                            // view is cleared before the lines are appended.
                                            result.setText(response.body().isEmpty() ? context.getString(R.string.no_data) : "");
                                            for (Position position : response.body()) {
                                                // Speed is converted from knots, so 10 knots prints
                                                // as 18.5 km/h; the decimal separator follows the
                                                // default locale.
                                                result.append(formatter.format(position.getFixTime()) + "  "
                                                        + String.format("%.1f km/h", 1.852 * position.getSpeed()) + "  "
                                                        + (position.getAddress() == null ? "" : position.getAddress()) + "\n");
                                            }
                                        }
                                    }));
                })
                .setView(result)
                .setNegativeButton("Fechar", null)
                .create();
    }
}
