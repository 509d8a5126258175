/*
 * Loads the address from getUrl into a full-screen web view with JavaScript enabled.
 */
package com.privalio.gpstracking;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/** Shows the platform the user signed in to; each subclass names its own page. */
public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this view instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getUrl());
    }

    protected String getUrl() {
        // The stored address has no trailing slash, so subclasses append paths that start with /.
        return getSharedPreferences("APP_PREF", MODE_PRIVATE).getString("url", null);
    }
}
