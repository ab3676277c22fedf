/*
 * Tests backup and restore through the bridge. A manual backup goes to a document chosen with
 * ACTION_CREATE_DOCUMENT. Silent automatic backups are kept to five and can be restored by plain
 * name. A restore from a picked file either replaces the live database, imports an older database,
 * a .docx or a text file as notes, or rejects the file with a reason. Picker intents are answered
 * through Robolectric's shadow activity and shadow content resolver. Results that arrive on other
 * threads are read from the onRestoreResult script evaluated in the page.
 */
package com.dorterix.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import com.dorterix.notepad.data.DBHelper;
import com.dorterix.notepad.data.RestoreHelper;
import com.dorterix.notepad.provider.SimpleFileProvider;

import org.json.JSONArray;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackupRestoreTest extends AppTestBase {

    /**
     * Counts the rows searchNotes returns for the text; the tests use it to count notes with a
     * given title.
     */
    private int titled(String title) {
        Cursor c = new DBHelper(activity).searchNotes(title);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void backupCopiesTheLiveDatabase() throws Exception {
        bridge.createNote("Saved note", "body", "null");
        bridge.startBackup();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("notepad_backup.db", picker.getStringExtra(Intent.EXTRA_TITLE));
        File copy = new File(activity.getCacheDir(), "picked.db");
        Uri target = Uri.parse("content://saf.test/document/notepad_backup.db");
        // Registering a stream for the URI sends the activity's write into a local cache file that
        // the test can open.
        shadowOf(activity.getContentResolver()).registerOutputStream(target, new FileOutputStream(copy));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(target));
        // The copy is opened right after the result is delivered, with no await, so the write must
        // finish inside receiveResult.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT title FROM notes", null);
        assertTrue(c.moveToFirst());
        assertEquals("Saved note", c.getString(0));
        c.close();
        db.close();
    }

    @Test
    public void autoBackupsKeepFiveAndRestoreOne() throws Exception {
        bridge.createNote("First", "", "null");
        // Six backups are made and five are expected, so the first, the only one made before
        // "Later" existed, is the one pruned.
        for (int i = 0; i < 6; i++) {
            assertTrue(bridge.performSilentAutoBackup());
            // Advancing the looper clock by a second and sleeping in real time give each backup a
            // later time than the one before it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(10);
            if (i == 0) bridge.createNote("Later", "", "null");
        }
        JSONArray list = new JSONArray(bridge.listAutoBackups());
        assertEquals(5, list.length());
        // Times must never increase along the list, which puts the newest backup first and the
        // oldest at index 4.
        for (int i = 1; i < 5; i++) {
            assertTrue(list.getJSONObject(i - 1).getLong("time") >= list.getJSONObject(i).getLong("time"));
        }
        // Index 4 is the second backup made (i = 1), which already contains "Later", so it is the
        // one checked after the restore below.
        String oldest = list.getJSONObject(4).getString("name");
        // A name carrying a path part, whether "../" or a subfolder, is refused and returns false.
        assertFalse(bridge.restoreFromAutoBackup("../" + oldest));
        assertFalse(bridge.restoreFromAutoBackup("x/" + oldest));

        bridge.createNote("Newest", "", "null");
        // Restoring that backup removes "Newest", which came after it, and keeps the single
        // "Later" note.
        assertTrue(bridge.restoreFromAutoBackup(oldest));
        assertEquals(0, titled("Newest"));
        assertEquals(1, titled("Later"));
    }

    /** Offers a file the way a document picker would, through the app's own file provider. */
    private void restore(String name, byte[] bytes) throws Exception {
        File dir = new File(activity.getFilesDir(), "exports");
        dir.mkdirs();
        File file = new File(dir, name);
        // With null bytes no file is written, so the picker returns a URI for a file that does not
        // exist; this is how the read-error case is made.
        if (bytes != null) Files.write(file.toPath(), bytes);
        // Clearing the scripts means awaitScript can only find this restore's result.
        web.scripts.clear();
        bridge.startRestore();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(SimpleFileProvider.uriForFile(file)));
    }

    private String restored(String name, byte[] bytes) throws Exception {
        restore(name, bytes);
        String js = awaitScript("onRestoreResult(");
        // The search starts at offset 30 and skips "onRestoreResult(" (16 characters). The last
        // two characters are dropped. What is left is the argument list, for example
        // "imported","","old.db",2.
        return js.substring(js.indexOf("onRestoreResult(", 30) + 16, js.length() - 2);
    }

    private byte[] database(String... sql) throws Exception {
        // nanoTime makes each scratch database file new, so earlier tables never leak into the
        // next one.
        File f = new File(activity.getCacheDir(), "made" + System.nanoTime() + ".db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
        for (String s : sql) db.execSQL(s);
        db.close();
        return Files.readAllBytes(f.toPath());
    }

    @Test
    public void restoreReplacesImportsOrRejects() throws Exception {
        bridge.createNote("In backup", "", "null");
        File live = activity.getDatabasePath("notepad.db");
        // A TRUNCATE checkpoint moves the write-ahead log into the main file. Without it, "In
        // backup" could sit only in the -wal file and be missing from the bytes read next.
        SQLiteDatabase.openDatabase(live.getPath(), null, SQLiteDatabase.OPEN_READWRITE)
                .rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null).close();
        byte[] backup = Files.readAllBytes(live.toPath());
        bridge.createNote("Not in backup", "", "null");
        restore("backup.db", backup);
        // The replacement runs off the main thread, so the test waits until the note added after
        // the backup is gone.
        await(() -> titled("Not in backup") == 0);
        assertEquals(1, titled("In backup"));

        // An older schema with title, note, created and modified columns is imported rather than
        // replacing the database. The last field, 2, matches its two rows.
        assertEquals("\"imported\",\"\",\"old.db\",2", restored("old.db", database(
                "CREATE TABLE notes (title TEXT, note TEXT, created INTEGER, modified INTEGER)",
                "INSERT INTO notes VALUES ('Old one', 'line', 1, 2)",
                "INSERT INTO notes VALUES ('Old two', 'line', 1, 2)")));
        assertEquals(1, titled("Old two"));
        // The .docx and .txt imports each report one note, titled after the file name without its
        // extension.
        assertEquals("\"imported\",\"\",\"letter.docx\",1", restored("letter.docx", docx()));
        assertEquals("\"imported\",\"\",\"memo.txt\",1", restored("memo.txt", "remember milk".getBytes(StandardCharsets.UTF_8)));
        Cursor memo = new DBHelper(activity).searchNotes("remember milk");
        assertTrue(memo.moveToFirst());
        assertEquals("memo", memo.getString(memo.getColumnIndex("title")));
        // Imported text goes into the folder named by IMPORT_FOLDER_NAME, read here as the first
        // name in the folder path.
        assertEquals(RestoreHelper.IMPORT_FOLDER_NAME,
                new DBHelper(activity).getFolderPathNames(memo.getLong(memo.getColumnIndex("folder_id"))).get(0));
        memo.close();
        assertEquals(1, titled("letter"));

        // The rejection reasons shown are "empty" for a zero-byte file and "newer-db" for
        // user_version 99. A file that cannot be opened gives "read-error" with an empty name.
        assertEquals("\"rejected\",\"empty\",\"empty.txt\",0", restored("empty.txt", new byte[0]));
        assertEquals("\"rejected\",\"newer-db\",\"newer.db\",0", restored("newer.db", database(
                "CREATE TABLE folders (id INTEGER PRIMARY KEY, name TEXT, parent_id INTEGER)",
                "CREATE TABLE notes (id INTEGER PRIMARY KEY, title TEXT, content TEXT, folder_id INTEGER)",
                "PRAGMA user_version = 99")));
        assertEquals("\"rejected\",\"read-error\",\"\",0", restored("missing.db", null));
    }

    private byte[] docx() throws Exception {
        File f = new File(activity.getCacheDir(), "letter.docx");
        // The zip holds only word/document.xml with one paragraph, which is enough for the import
        // to produce a note.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            zip.putNextEntry(new ZipEntry("word/document.xml"));
            zip.write(("<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\">"
                    + "<w:body><w:p><w:r><w:t>Dear friend</w:t></w:r></w:p></w:body></w:document>")
                    .getBytes(StandardCharsets.UTF_8));
        }
        return Files.readAllBytes(f.toPath());
    }
}
