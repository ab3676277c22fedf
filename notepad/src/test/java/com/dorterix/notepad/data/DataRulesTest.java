/*
 * Tests data rules that need no activity: DBHelper upgrading a version-1 schema while keeping its
 * rows, and DocumentImporter's detection, text decoding, text-to-HTML and .docx conversion. It
 * also tests LastFolder turning the last picked document into the picker's initial folder. Test
 * files are written into a JUnit TemporaryFolder, so each test starts with fresh files.
 */
package com.dorterix.notepad.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes the bytes into a new empty file in the temporary folder and returns it.
     */
    private File file(byte[] bytes) throws Exception {
        File f = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        return f;
    }

    @Test
    public void upgradeFromVersionOneAddsTheMissingColumns() {
        // The version-1 tables are built by hand with one note, and user_version is set to 1 so
        // that opening through DBHelper runs its upgrade on them.
        File path = context.getDatabasePath("notepad.db");
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("CREATE TABLE folders (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, parent_id INTEGER,"
                + " password_hash TEXT, sort_order INTEGER DEFAULT 0, created_at INTEGER)");
        old.execSQL("CREATE TABLE notes (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, content TEXT,"
                + " folder_id INTEGER, sort_order INTEGER DEFAULT 0, created_at INTEGER, updated_at INTEGER)");
        old.execSQL("INSERT INTO notes (title, content) VALUES ('old', 'text')");
        old.setVersion(1);
        old.close();

        DBHelper db = new DBHelper(context);
        // Every column added after version 1 must now be in notes, and color and pinned must be in
        // folders, while the old row is still readable.
        Set<String> notes = columns(db.getReadableDatabase(), "notes");
        for (String c : new String[]{"password_hash", "color", "pinned", "alarm_at", "alarm_repeat",
                "alarm_weekdays", "alarm_type", "favorite"}) {
            assertTrue(c, notes.contains(c));
        }
        Set<String> folders = columns(db.getReadableDatabase(), "folders");
        assertTrue(folders.contains("color") && folders.contains("pinned"));
        Cursor c = db.getNotes(null);
        assertTrue(c.moveToFirst());
        assertEquals("old", c.getString(c.getColumnIndex("title")));
        c.close();
    }

    private static Set<String> columns(SQLiteDatabase db, String table) {
        Set<String> out = new HashSet<>();
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        while (c.moveToNext()) out.add(c.getString(1));
        c.close();
        return out;
    }

    @Test
    public void sniffJudgesBytesNotNames() throws Exception {
        // 100 bytes whose first 15 are the SQLite header text and the rest zeros; sniff reads
        // content, so the temp file's name plays no part.
        byte[] sqlite = new byte[100];
        System.arraycopy("SQLite format 3".getBytes(StandardCharsets.US_ASCII), 0, sqlite, 0, 15);
        assertEquals(DocumentImporter.KIND_SQLITE, DocumentImporter.sniff(file(sqlite)));
        assertEquals(DocumentImporter.KIND_ZIP, DocumentImporter.sniff(docx("<w:p/>")));
        assertEquals(DocumentImporter.KIND_TEXT, DocumentImporter.sniff(file("سلام\nhello\n".getBytes(StandardCharsets.UTF_8))));
        // A zero byte among otherwise plain bytes makes the content unknown rather than text, and
        // an empty file is unknown too.
        assertEquals(DocumentImporter.KIND_UNKNOWN, DocumentImporter.sniff(file(new byte[]{1, 2, 3, 0, 5, 6, 7})));
        assertEquals(DocumentImporter.KIND_UNKNOWN, DocumentImporter.sniff(file(new byte[0])));
    }

    @Test
    public void readTextDecodesBomUtf8AndWindows1256() throws Exception {
        // The UTF-8 BOM EF BB BF is dropped; FF FE marks UTF-16LE, so 'h',0,'i',0 reads as "hi".
        assertEquals("abc", DocumentImporter.readText(file(new byte[]{(byte) 0xef, (byte) 0xbb, (byte) 0xbf, 'a', 'b', 'c'})));
        assertEquals("hi", DocumentImporter.readText(file(new byte[]{(byte) 0xff, (byte) 0xfe, 'h', 0, 'i', 0})));
        assertEquals("متن", DocumentImporter.readText(file("متن".getBytes(StandardCharsets.UTF_8))));
        // Bytes with no BOM that are not valid UTF-8 are still read back as the same Persian word
        // from windows-1256.
        assertEquals("سلام", DocumentImporter.readText(file("سلام".getBytes(Charset.forName("windows-1256")))));
    }

    @Test
    public void textToHtmlSetsEachLineDirection() {
        // Splitting on </div> gives one piece per line, with \r\n counted as one break. Persian
        // text gets rtl, Latin and digit lines get ltr, the empty line becomes <br>, and the
        // code-like line gets ltr with text-align:left. Tags typed in the text come out escaped.
        String html = DocumentImporter.textToHtml("سلام\r\nhello <b>\n123\n\nx = y;");
        String[] divs = html.split("</div>");
        assertTrue(divs[0], divs[0].startsWith("<div dir=\"rtl\"") && divs[0].endsWith(">سلام"));
        assertTrue(divs[1], divs[1].startsWith("<div dir=\"ltr\"") && divs[1].endsWith(">hello &lt;b&gt;"));
        assertTrue(divs[2], divs[2].startsWith("<div dir=\"ltr\""));
        assertTrue(divs[3], divs[3].endsWith("><br>"));
        assertTrue(divs[4], divs[4].startsWith("<div dir=\"ltr\"") && divs[4].contains("text-align:left"));
    }

    @Test
    public void docxBecomesHtml() throws Exception {
        // Centre justification maps to text-align:center, a bold run to <b>, and an italic
        // underlined run to <i> inside <u>. The table becomes a bordered full-width table whose
        // cell paragraph is its own div.
        File docx = docx("<w:p><w:pPr><w:jc w:val=\"center\"/></w:pPr>"
                + "<w:r><w:rPr><w:b/></w:rPr><w:t>Bold</w:t></w:r>"
                + "<w:r><w:rPr><w:i/><w:u w:val=\"single\"/></w:rPr><w:t>Both</w:t></w:r></w:p>"
                + "<w:tbl><w:tr><w:tc><w:p><w:r><w:t>cell</w:t></w:r></w:p></w:tc></w:tr></w:tbl>");
        assertTrue(DocumentImporter.isDocx(docx));
        assertEquals("<div dir=\"auto\" style=\"text-align:center\"><b>Bold</b><u><i>Both</i></u></div>"
                + "<table style=\"border-collapse:collapse;width:100%\" border=\"1\"><tr><td>"
                + "<div dir=\"auto\">cell</div></td></tr></table>", DocumentImporter.docxToHtml(docx));
    }

    /** A .docx whose body holds the given WordprocessingML. */
    private File docx(String body) throws Exception {
        // nanoTime keeps the names apart when one test makes two .docx files, since newFile with a
        // name that already exists fails.
        File f = tmp.newFile("doc" + System.nanoTime() + ".docx");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            // The archive holds only word/document.xml, which is enough here for sniff, isDocx and
            // docxToHtml.
            zip.putNextEntry(new ZipEntry("word/document.xml"));
            zip.write(("<?xml version=\"1.0\"?><w:document xmlns:w=\"http://schemas.openxmlformats.org/"
                    + "wordprocessingml/2006/main\"><w:body>" + body + "</w:body></w:document>")
                    .getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    @Test
    public void lastFolderOpensWhereTheLastPickLived() {
        // One intent is reused; each applyInitial call overwrites its INITIAL_URI extra.
        Intent next = new Intent();
        // The document id primary:Docs/a.db is remembered as its parent, primary:Docs; the later
        // primary:b.db has no folder part, so the initial folder becomes primary: itself.
        LastFolder.remember(context, "backup",
                Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADocs%2Fa.db"));
        LastFolder.applyInitial(context, "backup", next);
        assertEquals("content://com.android.externalstorage.documents/document/primary%3ADocs",
                next.getParcelableExtra("android.provider.extra.INITIAL_URI").toString());
        LastFolder.remember(context, "backup",
                Uri.parse("content://com.android.externalstorage.documents/document/primary%3Ab.db"));
        LastFolder.applyInitial(context, "backup", next);
        assertEquals("content://com.android.externalstorage.documents/document/primary%3A",
                next.getParcelableExtra("android.provider.extra.INITIAL_URI").toString());
        Uri other = Uri.parse("content://other.provider/document/x");
        LastFolder.remember(context, "apk", other);
        LastFolder.applyInitial(context, "apk", next);
        // A URI from another provider is not trimmed; the picked URI itself comes back as the
        // initial one.
        assertEquals(other, next.getParcelableExtra("android.provider.extra.INITIAL_URI"));
    }
}
