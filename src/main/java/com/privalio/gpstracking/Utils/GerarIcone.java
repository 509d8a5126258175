/*
 * Turns base64 image text into a Bitmap.
 */
package com.privalio.gpstracking.Utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class GerarIcone {

    public Bitmap decodeString2Bitmap(Resources resources, String data) {
        // Everything up to the first comma is skipped. With no comma, indexOf gives -1, so the
        // whole string is decoded.
        byte[] bytes = Base64.decode(data.substring(data.indexOf(',') + 1), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
