/*
 * Replaces WebView's behavior under Robolectric to record things. Each instance keeps its
 * evaluated scripts and registered interfaces. Static fields keep every loaded HTML page and the
 * WebView loaded last, across all instances. createPrintDocumentAdapter returns an adapter that
 * writes the fixed PDF bytes instead of rendering. Each override calls the base shadow first, so
 * ShadowWebView's own records, such as getLastLoadedUrl and getJavascriptInterface, keep working.
 * Concurrent lists and maps let tests iterate while other threads add entries.
 */
package com.dorterix.notepad;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Robolectric's WebView, keeping every script evaluated and every interface registered. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /**
     * Scripts are kept per WebView in the order evaluateJavascript was called.
     */
    public final List<String> scripts = new CopyOnWriteArrayList<>();
    public final Map<String, Object> interfaces = new ConcurrentHashMap<>();
    /** HTML handed to loadDataWithBaseURL by any WebView, such as the off-screen print ones. */
    public static final List<String> pages = new CopyOnWriteArrayList<>();
    /** The WebView that loadDataWithBaseURL was called on last. */
    public static RecordingWebView lastLoaded;
    /** What the stand-in print adapter writes. */
    public static final byte[] PDF = "%PDF-1.4\n1 0 obj<</Type/Catalog>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n"
            .getBytes(StandardCharsets.US_ASCII);

    /**
     * WebView's print adapter is the renderer, which does not run here: a plain adapter that
     * writes a small PDF stands in for it.
     */
    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String name) {
        // onLayout finishes at once, and onWrite writes PDF to the descriptor and reports
        // ALL_PAGES. A failed write is passed to onWriteFailed with the exception text.
        return new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                                 CancellationSignal cancel, LayoutResultCallback callback, Bundle extras) {
                // Reporting the layout as changed lets the print flow go on to onWrite.
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(name).build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor fd, CancellationSignal cancel,
                                WriteResultCallback callback) {
                try (FileOutputStream out = new FileOutputStream(fd.getFileDescriptor())) {
                    out.write(PDF);
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                } catch (IOException e) {
                    callback.onWriteFailed(e.toString());
                }
            }
        };
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
                                       String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        // The page is recorded after the base shadow has handled the load, and lastLoaded is set
        // to this instance.
        pages.add(data);
        lastLoaded = this;
    }

    @Implementation
    @Override
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        // The object is stored under its JavaScript name, so AppTestBase can fetch the bridge as
        // "AndroidBridge".
        interfaces.put(name, object);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
    }
}
