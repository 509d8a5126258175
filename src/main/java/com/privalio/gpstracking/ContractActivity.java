/*
 * Opens the stored server address with /contract appended, in a web view.
 */
package com.privalio.gpstracking;

public class ContractActivity extends WebViewActivity {

    @Override
    protected String getUrl() {
        return super.getUrl() + "/contract";
    }
}
