/*
 * Shows a page in a full-screen WebView, loading the intent's "url" extra when present and
 * otherwise the static url field.
 */
package com.lornevio.tellmeplus;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class BrowserActivity extends TMPActivity {
    /**
     * Used when the intent carries no "url" extra.
     */
    public static String url = "http://shopping.example";
    public WebView webview = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle extras = this.getIntent().getExtras();
        // The static default is also used when the extras bundle has no "url" key.
        String loadedUrl = url;

        if (extras != null)
        {
            // A "url" extra replaces the default.
            loadedUrl = extras.getString("url", url);
        }
        
        Log.i("info", String.format("BrowserActivity load url %s", loadedUrl));

        webview = new WebView(this);
        this.setContentView(webview);
        // Saved SSL decisions are cleared before loading.
        webview.clearSslPreferences();

        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Scripts run, but they cannot open windows by themselves.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webview.requestFocus(View.FOCUS_DOWN);
        webview.loadUrl(loadedUrl);
    }

    public void onSensorChanged(int sensor, float[] values) {}


}
