package com.dorterix.notepad.bookviewer;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Book viewer. Renders the bundled HTML book assets inside a WebView.
 * JS updates the status bar color via setSystemBars().
 */
public class BookActivity extends Activity {

    /**
     * Navigation is limited to URLs under this prefix, so the start page must stay inside it.
     */
    private static final String START_URL = "file:///android_asset/book/index.html";
    private BookWebView webView;
    private BookBridge  bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new BookWebView(this);
        webView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Start with white until JS updates this via setSystemBars().
        webView.setBackgroundColor(Color.WHITE);
        setContentView(webView);

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        s.setTextZoom(100);

        bridge = new BookBridge(this, webView);
        webView.addJavascriptInterface(bridge, "Bridge");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true consumes the request, so the current page stays loaded.
                if (url == null) return true;
                // Block any navigation outside the bundled book.
                if (!url.startsWith("file:///android_asset/book/")) return true;
                return false; // allow
            }
        });

        // Loaded only after the bridge and client are attached, so the first page can already call
        // Bridge.
        webView.loadUrl(START_URL);
    }

    /** Called into from BookBridge.setSystemBars. */
    void applySystemBars(final int statusBgColor, final boolean darkIcons) {
        // Bridge methods run off the UI thread, so window and view changes are posted to it.
        runOnUiThread(() -> {
            Window w = getWindow();
            w.setStatusBarColor(statusBgColor);

            View decor = w.getDecorView();
            // Read-modify-write keeps every other system UI flag and flips only the
            // light-status-bar bit.
            int flags = decor.getSystemUiVisibility();
            if (darkIcons) flags |=  View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            else            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decor.setSystemUiVisibility(flags);

            // Also color the WebView surface.
            webView.setBackgroundColor(statusBgColor);
        });
    }

    /**
     * super is never called, so the activity closes only from the script callback below.
     */
    @Override
    public void onBackPressed() {
        // Ask the JS layer if it's got something to dismiss first.
        // Translate result into "1"/"0". If JS handled it, don't exit.
        webView.evaluateJavascript(
                "(window.bookHandleBack && window.bookHandleBack()) ? 1 : 0",
                new ValueCallback<String>() {
                    // The result arrives as the expression's JSON text, normally "1" or "0". A
                    // null or any other value exits.
                    @Override public void onReceiveValue(String result) {
                        if (result == null || !result.trim().equals("1")) {
                            finish();
                        }
                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stop any in-flight speech so it doesn't keep playing in the
        // background.
        if (bridge != null) { bridge.ttsStop(); bridge.edgeStop(); }
        // The callback is null because the result is unused. Pages without the hook are
        // unaffected.
        webView.evaluateJavascript("window.bookOnPause && window.bookOnPause()", null);
    }

    @Override
    protected void onDestroy() {
        // The bridge goes first so its speech engines are released while the WebView still exists.
        if (bridge != null) bridge.destroy();
        if (webView != null) {
            webView.removeJavascriptInterface("Bridge");
            webView.destroy();
        }
        super.onDestroy();
    }
}
