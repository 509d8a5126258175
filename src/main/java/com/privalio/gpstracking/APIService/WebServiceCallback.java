/*
 * Adapts Retrofit's callback so that callers handle only a successful reply. Any other HTTP status
 * becomes an IOException carrying the error body and goes to onFailure, which shows its message in
 * a long toast.
 */
package com.privalio.gpstracking.APIService;

import android.content.Context;
import android.widget.Toast;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** A successful answer goes to onSuccess; otherwise the error is shown to the user. */
public abstract class WebServiceCallback<T> implements Callback<T> {

    private final Context context;

    public WebServiceCallback(Context context) {
        this.context = context;
    }

    public abstract void onSuccess(Response<T> response);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            onSuccess(response);
        } else {
            String message;
            // If the error body cannot be read, the status line's message is used instead.
            try {
                message = response.errorBody().string();
            } catch (IOException e) {
                message = response.message();
            }
            onFailure(call, new IOException(message));
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        Toast.makeText(context, t.getMessage(), Toast.LENGTH_LONG).show();
    }
}
