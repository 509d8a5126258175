/* Stand-in for the Audience Network ads SDK: no ad server can be reached here, so every load ends with no fill. */
package com.facebook.ads;

public class AdError {
    /**
     * Carries only a message, while the SDK's AdError also carries a numeric code.
     */
    public static final AdError NO_FILL = new AdError("No fill");

    private final String errorMessage;

    public AdError(String errorMessage) { this.errorMessage = errorMessage; }
    public String getErrorMessage() { return errorMessage; }
}
