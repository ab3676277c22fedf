package com.dorterix.notepad.print;

import static org.junit.Assert.assertTrue;

import com.dorterix.notepad.AppTestBase;
import com.dorterix.notepad.RecordingWebView;

import org.junit.Test;

public class PrintTest extends AppTestBase {

    @Test
    public void pdfMarginsLandOnTheirSides() {
        bridge.exportAndShareWithMargins("Title", "text", "<p>body</p>", "pdf", 10, 20, 30, 40, 16, 150);
        String html = RecordingWebView.pages.get(RecordingWebView.pages.size() - 1);
        assertTrue(html, html.contains("@page{margin:10mm 40mm 20mm 30mm;}"));
        assertTrue(html, html.contains("font-size:16px;line-height:1.5;"));
        assertTrue(html, html.contains("<h1>Title</h1><p>body</p>"));
    }
}
