/*
 * Checks the web page's print bridge under shadows that record loaded pages and print jobs. The
 * page is rendered off-screen and then either saved as a PDF through the document picker or sent
 * to the print manager. Export margins and font settings are checked in the generated HTML.
 * Because pages never really load here, the helper fires the page-finished callback by hand.
 */
package com.dorterix.notepad.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.dorterix.notepad.AppTestBase;
import com.dorterix.notepad.RecordingPrintManager;
import com.dorterix.notepad.RecordingWebView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

@Config(shadows = {RecordingWebView.class, RecordingPrintManager.class})
public class PrintTest extends AppTestBase {

    @Test
    public void pdfMarginsLandOnTheirSides() {
        // The margins come out in CSS top, right, bottom, left order, so 10, 20, 30, 40 must
        // appear as 10mm 40mm 20mm 30mm. The 150 becomes a line height of 1.5.
        bridge.exportAndShareWithMargins("Title", "text", "<p>body</p>", "pdf", 10, 20, 30, 40, 16, 150);
        // Only the most recently loaded page is the one this export produced.
        String html = RecordingWebView.pages.get(RecordingWebView.pages.size() - 1);
        assertTrue(html, html.contains("@page{margin:10mm 40mm 20mm 30mm;}"));
        assertTrue(html, html.contains("font-size:16px;line-height:1.5;"));
        assertTrue(html, html.contains("<h1>Title</h1><p>body</p>"));
    }

    private PrintBridge print() {
        return (PrintBridge) web.interfaces.get("AndroidPrint");
    }

    /** Starts a job and lets the off-screen page finish loading. */
    private void render(String action) {
        assertTrue(print().print("<p>report</p>", "Report", 210, 297, action));
        // Runs the work the call posted to the main thread, so the off-screen page exists before
        // its client is used.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric never finishes a load on its own, so the callback is fired directly to start
        // the PDF step.
        RecordingWebView.lastLoaded.getWebViewClient().onPageFinished(null, "about:blank");
        // Runs anything the job queued for up to one second after the load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void saveWritesThePdfWherePickedOrReportsCancel() {
        render("save");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        // The title "Report" becomes the suggested file name plus .pdf.
        assertEquals("Report.pdf", picker.getStringExtra(Intent.EXTRA_TITLE));
        Uri target = Uri.parse("content://saf.test/document/Report.pdf");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Writes to the picked URI land in this buffer, so the saved bytes can be compared with
        // the recorded PDF.
        shadowOf(activity.getContentResolver()).registerOutputStream(target, saved);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(target));
        awaitScript("onNativePdfResult('saved','')");
        assertArrayEquals(RecordingWebView.PDF, saved.toByteArray());

        render("save");
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled picker returns no data intent, and the page is told 'cancelled' with an
        // empty detail.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        awaitScript("onNativePdfResult('cancelled','')");
    }

    @Test
    public void otherActionsGoToThePrintManagerAndBadInputIsRefused() {
        // The job list is static and outlives a single test, so it is emptied before counting.
        RecordingPrintManager.jobs.clear();
        render("print");
        assertEquals("[Report]", RecordingPrintManager.jobs.toString());
        // Empty HTML and a zero page width are both refused before any job starts.
        assertFalse(print().print("", "x", 210, 297, "save"));
        assertFalse(print().print("<p>x</p>", "x", 0, 297, "save"));
    }
}
