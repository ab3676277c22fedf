/*
 * Checks bridge utilities outside notes and folders: the clipboard with HTML and plain text,
 * clearing the cache while notepad.db and its notes survive, and a crash log handed out only once.
 * It also covers compacting the database, reporting its size over the main, -wal and -shm files,
 * app info, and dark mode colouring the status bar and the editor background.
 */
package com.dorterix.notepad.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;

import com.dorterix.notepad.AppTestBase;
import com.dorterix.notepad.data.CrashLogger;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

public class UtilityTest extends AppTestBase {

    @Test
    public void clipboardTakesHtmlAndText() {
        assertTrue(bridge.setClipboardHtml("<b>bold</b>", "bold"));
        assertEquals("<b>bold</b>", bridge.getClipboardHtml());
        assertEquals("bold", bridge.getClipboardText());
        assertTrue(bridge.setClipboardText("plain"));
        assertEquals("plain", bridge.getClipboardText());
        // Setting plain text drops the HTML stored before it, so the HTML read returns an empty
        // string.
        assertEquals("", bridge.getClipboardHtml());
    }

    @Test
    public void clearCacheKeepsTheDatabase() throws Exception {
        long id = bridge.createNote("kept", "body", "null");
        File junk = new File(activity.getCacheDir(), "pages/junk.txt");
        junk.getParentFile().mkdirs();
        // An empty file nested under cache/pages shows that clearAppCache removes files in
        // subfolders of the cache.
        new FileOutputStream(junk).close();
        assertTrue(bridge.clearAppCache());
        assertFalse(junk.exists());
        assertTrue(activity.getDatabasePath("notepad.db").exists());
        assertEquals("kept", new JSONObject(bridge.getNoteContent(id)).getString("title"));
    }

    @Test
    public void crashLogComesBackOnce() {
        CrashLogger.record(activity, "saving note 5", new IllegalStateException("disk full"));
        String log = bridge.takeCrashLog();
        assertTrue(log, log.contains("saving note 5") && log.contains("disk full"));
        // Taking the log empties it, so the second call returns an empty string.
        assertEquals("", bridge.takeCrashLog());
    }

    @Test
    public void databaseUpkeepAndAppInfo() throws Exception {
        bridge.createNote("n", "c", "null");
        assertTrue(bridge.compactDatabase());
        File db = activity.getDatabasePath("notepad.db");
        // File.length() gives 0 for a missing file, so the expected size is the main file plus
        // whichever -wal and -shm files exist, and the bridge must report this same sum.
        long size = db.length() + new File(db.getPath() + "-wal").length() + new File(db.getPath() + "-shm").length();
        assertTrue(size > 0);
        assertEquals(size, bridge.getDatabaseSizeBytes());
        JSONObject info = new JSONObject(bridge.getAppInfo());
        assertEquals("Notepad", info.getString("appName"));
        assertEquals("1.0", info.getString("versionName"));
    }

    @Test
    public void darkModeColoursStatusBarAndEditor() {
        bridge.setDarkMode(true);
        assertEquals(Color.parseColor("#1e1e1e"), activity.getWindow().getStatusBarColor());
        assertEquals(Color.parseColor("#1e1e1e"), web.getBackgroundColor());
        // Dark mode must clear SYSTEM_UI_FLAG_LIGHT_STATUS_BAR so the status bar icons stay
        // readable on the dark bar.
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        bridge.setDarkMode(false);
        assertEquals(Color.WHITE, activity.getWindow().getStatusBarColor());
        assertEquals(Color.WHITE, web.getBackgroundColor());
    }
}
