package com.dorterix.notepad.bookviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class BookActivityTest {
    private BookActivity activity;
    private ShadowWebView web;
    private BookBridge bridge;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(BookActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        web = shadowOf((BookWebView) content.getChildAt(0));
        bridge = (BookBridge) web.getJavascriptInterface("Bridge");
    }

    @Test
    public void opensTheBookPageWithBridge() {
        assertEquals("file:///android_asset/book/index.html", web.getLastLoadedUrl());
        assertTrue(bridge != null);
    }

    @Test
    public void readAssetServesOnlyTheBookFolder() {
        assertTrue(bridge.readAsset("book/index.html").contains("Bridge.readAsset('book/content.json')"));
        assertEquals("", bridge.readAsset("AndroidManifest.xml"));
        assertEquals("", bridge.readAsset("book/../book/index.html"));
    }

    @Test
    public void preferencesAreSetReadAndRemovedByPrefix() {
        bridge.setPref("page.1", "a");
        bridge.setPref("page.2", "b");
        bridge.setPref("theme", "dark");
        assertEquals("a", bridge.getPref("page.1", null));
        bridge.removePrefix("page.");
        assertNull(bridge.getPref("page.2", null));
        assertEquals("dark", bridge.getPref("theme", null));
    }

    @Test
    public void backPressFinishesOnlyWhenThePageDidNotHandleIt() {
        activity.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void templateApkHoldsDexManifestAndPage() throws Exception {
        File template = new File("target/template.apk");
        try (ZipFile zip = new ZipFile(template)) {
            assertTrue(zip.getEntry("classes.dex").getSize() > 0);
            assertTrue(zip.getEntry("assets/book/index.html") != null);
        }
        Process p = new ProcessBuilder("aapt", "dump", "badging", template.getPath()).redirectErrorStream(true).start();
        String badging;
        try (InputStream in = p.getInputStream()) {
            badging = new String(in.readAllBytes(), "UTF-8");
        }
        assertTrue(badging, badging.contains("package: name='com.dorterix.notepad.bookviewer'"));
        assertTrue(badging, badging.contains("sdkVersion:'24'"));
        assertTrue(badging, badging.contains("targetSdkVersion:'34'"));
        assertTrue(badging, badging.contains("application-label:'Book'"));
        assertTrue(badging, badging.contains("uses-permission: name='android.permission.INTERNET'"));
        assertTrue(badging, badging.contains("launchable-activity: name='com.dorterix.notepad.bookviewer.BookActivity'"));
    }
}
