/*
 * Checks how the app recovers at start-up by planting a file first and then launching MainActivity
 * under Robolectric. The planted file is a notes database that is not SQLite, a half-written asset
 * cache, or an older notes database. Each test then inspects what the start left behind: rescued
 * files, shared preferences, notes read through DBHelper, or folders and notes read through the JS
 * bridge. The planting must happen before setup(), because the start itself does the repair or
 * import.
 */
package com.dorterix.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorterix.notepad.data.DBHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The RecordingWebView shadow records the JavaScript interfaces the activity adds to its WebView,
 * so the third test can fetch the AndroidBridge object from it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class StartupTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aDatabaseThatIsNotSqliteIsMovedAsideAndItsTextKept() throws Exception {
        File live = context.getDatabasePath("notepad.db");
        live.getParentFile().mkdirs();
        // Plain UTF-8 text sits where a SQLite file should be, so the database file cannot be
        // opened as a database.
        Files.write(live.toPath(), "shopping list\neggs".getBytes(StandardCharsets.UTF_8));
        Robolectric.buildActivity(MainActivity.class).setup();
        // The unreadable file must be moved into files/restore_rescue and not deleted; exactly one
        // copy, with the notepad-broken- prefix, is expected.
        File[] rescued = new File(context.getFilesDir(), "restore_rescue").listFiles();
        assertEquals(1, rescued.length);
        assertTrue(rescued[0].getName().startsWith("notepad-broken-"));
        // The lines of the broken file must still come back as a note, found here by searching for
        // its second line.
        Cursor c = new DBHelper(context).searchNotes("eggs");
        assertEquals(1, c.getCount());
        c.close();
        // repaired_notes in app_state counts the notes recovered this way: one for this two-line
        // file.
        assertEquals(1, context.getSharedPreferences("app_state", Context.MODE_PRIVATE).getInt("repaired_notes", 0));
    }

    @Test
    public void anAssetTreeCutShortIsRebuiltAndAMissingFileRestored() throws Exception {
        // a start killed while the tree was written left index.html and nothing after it
        File root = new File(context.getCacheDir(), "decrypted_assets");
        root.mkdirs();
        // An index.html of 600 zero bytes and nothing else in the tree; the start must judge the
        // tree unfinished and rewrite it, which the appearance of icons/app_icon.png proves.
        Files.write(new File(root, "index.html").toPath(), new byte[600]);
        Robolectric.buildActivity(MainActivity.class).setup();
        File icon = new File(root, "icons/app_icon.png");
        assertTrue(icon.exists());
        // Removing one file after a full rebuild checks that openDecrypted writes a single missing
        // file back on demand, outside the start-up pass.
        icon.delete();
        new AssetDecryptor(context).openDecrypted("icons/app_icon.png").close();
        assertTrue(icon.exists());
    }

    @Test
    public void olderNotesAreImportedOnceIntoAPinnedArchive() throws Exception {
        File legacy = context.getDatabasePath("notepadDatabase.db");
        legacy.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(legacy, null);
        db.execSQL("CREATE TABLE notes (title TEXT, note TEXT, created INTEGER, modified INTEGER)");
        db.execSQL("INSERT INTO notes VALUES ('Old', 'a < b', 1000, 2000)");
        db.close();
        // Two starts in a row over the same legacy file: the second must see legacy_notes_imported
        // already set, so both loops find exactly one folder holding one note.
        for (int start = 0; start < 2; start++) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            RecordingWebView web = Shadow.extract(activity.getEditorWebView());
            com.dorterix.notepad.bridge.JSBridge bridge =
                    (com.dorterix.notepad.bridge.JSBridge) web.interfaces.get("AndroidBridge");
            // The assertions wait for the import-done flag, because the import may finish after
            // setup() returns.
            AppTestBase.await(() -> context.getSharedPreferences("notepad_prefs", Context.MODE_PRIVATE)
                    .getBoolean("legacy_notes_imported", false));
            JSONArray folders = new JSONArray(bridge.getFolders("null"));
            assertEquals(1, folders.length());
            JSONObject archive = folders.getJSONObject(0);
            assertEquals("آرشیو", archive.getString("name"));
            assertTrue(archive.getBoolean("pinned"));
            JSONArray notes = new JSONArray(bridge.getNotes(archive.getString("id")));
            assertEquals(1, notes.length());
            // createdAt keeps the legacy created value, 1000, and not the modified value, 2000.
            assertEquals(1000, notes.getJSONObject(0).getLong("createdAt"));
            // The plain legacy text 'a < b' becomes HTML: the < is escaped and the line is wrapped
            // in a div with dir="auto".
            assertEquals("<div dir=\"auto\">a &lt; b</div>",
                    new JSONObject(bridge.getNoteContent(notes.getJSONObject(0).getLong("id"))).getString("content"));
        }
    }
}
