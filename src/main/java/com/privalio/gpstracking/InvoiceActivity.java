/*
 * Opens the stored server address with /invoice appended, in a web view.
 */
package com.privalio.gpstracking;

public class InvoiceActivity extends WebViewActivity {

    @Override
    protected String getUrl() {
        return super.getUrl() + "/invoice";
    }
}
