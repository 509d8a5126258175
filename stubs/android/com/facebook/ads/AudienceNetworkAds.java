/* Stand-in for the Audience Network ads SDK: no ad server can be reached here, so every load ends with no fill. */
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    /**
     * Does nothing here, unlike the SDK's initialization.
     */
    public static void initialize(Context context) {}
}
