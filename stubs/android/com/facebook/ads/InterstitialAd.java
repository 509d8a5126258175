/* Stand-in for the Audience Network ads SDK: no ad server can be reached here, so every load ends with no fill. */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    public InterstitialAd(Context context, String placementId) {}
    public LoadAdConfig buildLoadAdConfig() { return new LoadAdConfig(); }

    public void loadAd(LoadAdConfig config) {
        // Fails on a later main-looper pass, after loadAd returns, while the SDK would request an
        // ad.
        new Handler(Looper.getMainLooper()).post(() -> config.listener.onError(this, AdError.NO_FILL));
    }

    public boolean show() { return false; }

    public static class LoadAdConfig {
        private InterstitialAdListener listener;

        public LoadAdConfig withAdListener(InterstitialAdListener listener) { this.listener = listener; return this; }
        public LoadAdConfig build() { return this; }
    }
}
