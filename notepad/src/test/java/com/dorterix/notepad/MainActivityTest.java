/*
 * Starts MainActivity with Robolectric's default WebView shadow. Checks that all three JavaScript
 * interfaces are registered, the splash page is loaded with the container still hidden, and file
 * URLs cannot reach other local files. A second test checks that a long "open_note_id" extra
 * arrives in index.html's query string.
 */
package com.dorterix.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithBridgesAndSplashPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(web);
        assertNotNull(shadow.getJavascriptInterface("AndroidBridge"));
        assertNotNull(shadow.getJavascriptInterface("AndroidPrint"));
        assertNotNull(shadow.getJavascriptInterface("ApkBuilderBridge"));
        // The URL is passed as the assertion message, so a failure shows which page was loaded.
        assertTrue(shadow.getLastLoadedUrl(), shadow.getLastLoadedUrl().endsWith("/splash.html"));
        assertEquals(View.GONE, activity.findViewById(R.id.webViewContainer).getVisibility());
        // a script inside a note reads no other local file
        assertFalse(web.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void notificationTapOpensIndexWithNoteId() {
        // The id is put as a long; the page URL carries it as "open_note_id=7".
        Intent intent = new Intent().putExtra("open_note_id", 7L);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        String url = shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(url, url.endsWith("/index.html?open_note_id=7"));
    }
}
