/*
 * Opens the stored server address with /privacy appended, in a web view.
 */
package com.privalio.gpstracking;

public class PrivacyActivity extends WebViewActivity {

    @Override
    protected String getUrl() {
        return super.getUrl() + "/privacy";
    }
}
