/*
 * Builds a dialog with two masked password fields and checks them itself, instead of letting the
 * OK button close the dialog. When both fields match and are not empty, it puts the session user,
 * now carrying the new password, to the server. On success it stores the password for later
 * sign-ins, shows a toast and closes.
 */
package com.privalio.gpstracking.Dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.privalio.gpstracking.APIService.WebServiceCallback;
import com.privalio.gpstracking.MainApplication;
import com.privalio.gpstracking.Model.User;
import com.privalio.gpstracking.R;

import retrofit2.Response;

/** Puts the signed-in user with a new password, once it is given twice alike. */
public class ChangePassword extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity();
        final MainApplication application = (MainApplication) getActivity().getApplication();
        final EditText password = new EditText(context);
        final EditText confirmation = new EditText(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 24, 48, 0);
        password.setHint(R.string.new_password);
        confirmation.setHint(R.string.confirm_password);
        for (EditText field : new EditText[]{password, confirmation}) {
            field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            layout.addView(field);
        }

        // The OK button gets no listener here, because a builder listener would close the dialog
        // even when the check fails.
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.change_password)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton("Fechar", null)
                .create();
        // Attaching the handler once the dialog is shown replaces the button's default behaviour.
        // A failed check therefore leaves the dialog open, and it is dismissed only after a
        // successful update.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            final String value = password.getText().toString();
            // An empty password marks the first field and a mismatch marks the second; only one
            // error is set per click.
            if (value.isEmpty()) {
                password.setError(context.getString(R.string.field_required));
            } else if (!value.equals(confirmation.getText().toString())) {
                confirmation.setError(context.getString(R.string.password_mismatch));
            } else {
                // The shared session user object is changed in place, so this needs an earlier
                // sign-in to have set it.
                final User user = application.getSessionUser();
                user.setPassword(value);
                application.getServiceAsync((client, retrofit, service) -> {
                    service.updateUser(user.getId(), user).enqueue(new WebServiceCallback<User>(context) {
                        @Override
                        public void onSuccess(Response<User> response) {
                            // Saving the new password keeps APP_PREF in step, so later automatic
                            // sign-ins use it.
                            context.getSharedPreferences("APP_PREF", Context.MODE_PRIVATE).edit().putString("password", value).apply();
                            Toast.makeText(context, R.string.password_changed, Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                        }
                    });
                    user.setPassword(null); // sent with this request only, not with later updates of the user
                });
            }
        }));
        return dialog;
    }
}
