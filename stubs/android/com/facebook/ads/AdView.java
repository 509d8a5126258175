/* Stand-in for the Audience Network ads SDK: no ad server can be reached here, so every load ends with no fill. */
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

/** The banner: a plain, empty view. */
public class AdView extends LinearLayout implements Ad {
    public AdView(Context context, String placementId, AdSize adSize) { super(context); }
    /**
     * Requests nothing, whereas the SDK's loadAd fetches a banner.
     */
    public void loadAd() {}
}
