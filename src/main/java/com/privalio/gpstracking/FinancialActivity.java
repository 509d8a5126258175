/*
 * Opens the stored server address with /financial appended, in a web view.
 */
package com.privalio.gpstracking;

public class FinancialActivity extends WebViewActivity {

    @Override
    protected String getUrl() {
        return super.getUrl() + "/financial";
    }
}
