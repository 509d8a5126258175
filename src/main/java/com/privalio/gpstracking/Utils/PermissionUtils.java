/*
 * Asks for one permission for an activity; requestId comes back with the result in the activity's
 * callback.
 */
package com.privalio.gpstracking.Utils;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

public class PermissionUtils {

    public static void requestPermission(Activity activity, int requestId, String permission, boolean finishActivity) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestId);
    }
}
