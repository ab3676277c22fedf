/*
 * Drives the WebView side of MainActivity through the bridge from AppTestBase, and plays the
 * page's part by feeding values into the recorded JavaScript callbacks. It covers web searches and
 * external links that start VIEW intents, and the in-app browser panel shown in webViewContainer
 * with its page in secondaryWebview. It also covers the back key, which first asks the editor
 * page, and image fetches whose results come back as script run in the editor (web.scripts). In
 * the browser test, saving turns the shown page into a note, and closing the panel by its button
 * or by the back key does not add another note.
 */
package com.dorterix.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.dorterix.notepad.data.DBHelper;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;

import java.net.InetSocketAddress;
import java.util.Base64;

public class WebTest extends AppTestBase {

    /**
     * The shadow of the browser panel's WebView, read for the last URL it loaded and the callback
     * of its last script.
     */
    private RecordingWebView secondary() {
        return Shadow.extract(activity.findViewById(R.id.secondaryWebview));
    }

    /**
     * The panel counts as open only while its container is VISIBLE; each close path in the tests
     * is checked by this turning false.
     */
    private boolean browserShown() {
        return activity.findViewById(R.id.webViewContainer).getVisibility() == View.VISIBLE;
    }

    @Test
    public void searchAndExternalLinksStartViewIntents() {
        bridge.webSearch("two words");
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        // The space in "two words" is sent as %20, not as +.
        assertEquals("https://www.google.com/search?q=two%20words", search.getDataString());
        bridge.openExternal("https://example.org/page");
        assertEquals("https://example.org/page", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void inAppBrowserOpensSavesAndCloses() throws Exception {
        bridge.openWebView("https://example.org/a");
        assertTrue(browserShown());
        assertEquals("https://example.org/a", ((EditText) activity.findViewById(R.id.nativeWebUrl)).getText().toString());
        assertEquals("https://example.org/a", secondary().getLastLoadedUrl());

        // Save asks the panel's page for its HTML; the callback is then given a JSON-quoted string
        // as that page's reply.
        activity.findViewById(R.id.nativeWebSave).performClick();
        secondary().getLastEvaluatedJavascriptCallback().onReceiveValue("\"<html><body>Page</body></html>\"");
        assertFalse(browserShown());
        // The new note's id is the first argument of the openNoteInEditor call in the last editor
        // script; the regex keeps only those digits.
        String open = web.scripts.get(web.scripts.size() - 1);
        long id = Long.parseLong(open.replaceAll("(?s).*openNoteInEditor\\((\\d+),.*", "$1"));
        String content = new JSONObject(bridge.getNoteContent(id)).getString("content");
        // The note holds a link paragraph to the saved URL, an hr, and then the page HTML exactly
        // as the callback returned it.
        assertEquals("<p><a href=\"https://example.org/a\">https://example.org/a</a></p><hr><html><body>Page</body></html>", content);

        WebView editor = activity.getEditorWebView();
        // An http link clicked inside the editor is taken over (true) and opened in the in-app
        // panel instead of the editor.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(editor, "http://example.org/link"));
        assertTrue(browserShown());
        activity.findViewById(R.id.nativeWebBack).performClick();
        assertFalse(browserShown());
        bridge.openWebView("https://example.org/b");
        // While the panel is open, the back key closes it instead of finishing the activity.
        activity.onBackPressed();
        assertFalse(browserShown());
        // Only the Save step made a note; the later open, link and close steps add none, so one
        // note matches example.org.
        assertEquals(1, new DBHelper(activity).searchNotes("example.org").getCount());
    }

    @Test
    public void backKeyAsksThePage() {
        activity.onBackPressed();
        assertTrue(web.getLastEvaluatedJavascript().contains("onNativeBackPressed"));
        // The page's answer to onNativeBackPressed decides: "true" means the page handled back and
        // the activity stays, "false" lets the activity finish.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void imageFetchHandsBackADataUri() throws Exception {
        // A few bytes, not a whole image; what matters is that they come back base64-encoded under
        // the served image/png type.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        // Port 0 lets the system choose a free local port, read back through getAddress() to build
        // the URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/img.png", ex -> {
            ex.getResponseHeaders().add("Content-Type", "image/png");
            ex.sendResponseHeaders(200, png.length);
            ex.getResponseBody().write(png);
            ex.close();
        });
        server.createContext("/page", ex -> {
            ex.getResponseHeaders().add("Content-Type", "text/html");
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("hi".getBytes());
            ex.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            bridge.fetchImageAsync(base + "/img.png", "c1");
            // The reply is a guarded call to window.__imgFetchDone with the request tag and a data
            // URI; the slash in image/png is written as \/ inside the script string.
            assertEquals("if(window.__imgFetchDone)window.__imgFetchDone(\"c1\",\"data:image\\/png;base64,"
                    + Base64.getEncoder().encodeToString(png) + "\");", awaitScript("\"c1\""));
            bridge.fetchImageAsync(base + "/page", "c2");
            // A text/html response is not taken as an image, so the callback gets an empty string
            // for that tag.
            assertEquals("if(window.__imgFetchDone)window.__imgFetchDone(\"c2\",\"\");", awaitScript("\"c2\""));
        } finally {
            server.stop(0);
        }
    }
}
