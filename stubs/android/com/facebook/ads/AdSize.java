/* Stand-in for the Audience Network ads SDK: no ad server can be reached here, so every load ends with no fill. */
package com.facebook.ads;

public class AdSize {
    /**
     * Holds no width or height, unlike the SDK's 50-dp banner size.
     */
    public static final AdSize BANNER_HEIGHT_50 = new AdSize();
}
