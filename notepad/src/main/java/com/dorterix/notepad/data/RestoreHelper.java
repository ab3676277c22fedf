package com.dorterix.notepad.data;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

/**
 * Decides what an imported/opened backup file really is, checks that it can be read,
 * and either hands back a healthy database to replace the live one or adds the
 * recovered notes to the import folder.
 *
 * The file may be a SQLite database (from this app or an older notes table), a .docx,
 * plain text, or something else entirely. A database is only offered as a replacement
 * after it has been validated.
 */
public final class RestoreHelper {

    /** Folder that imported notes go into; created on demand. */
    public static final String IMPORT_FOLDER_NAME = "\u0628\u0627\u0632\u06cc\u0627\u0628\u06cc\u200c\u0634\u062f\u0647"; // بازیابی‌شده

    // Why a .db file was or was not taken.
    private static final int DB_OK = 0;
    private static final int DB_LEGACY = 1;        // an older notes table with title/note columns
    private static final int DB_INCOMPATIBLE = 2;  // our shape, but missing the columns we need
    private static final int DB_NEWER = 3;         // user_version is ahead of what we know
    private static final int DB_CORRUPT = 4;       // not a readable SQLite file at all

    /**
     * @param file a private copy of something that was opened or imported
     * @param name its title/display name, which we use to title a document import
     */
    public static Result process(Context context, File file, String name) {
        Result out = new Result();
        try {
            // A zero-length file is refused before sniffing, so no empty file is ever treated as a
            // database or a document.
            if (file.length() == 0) {
                return reject(out, "empty");
            }
            // The limit is 1000 × 1024 × 1024 = 1,048,576,000 bytes. The long literal keeps the
            // product and the comparison in long arithmetic.
            if (file.length() > 1000L * 1024 * 1024) {
                return reject(out, "too-large");
            }
            int kind = DocumentImporter.sniff(file);
            if (kind == DocumentImporter.KIND_SQLITE) {
                int state = checkDatabase(context, file);
                // Only a healthy, current-version database replaces the live one.
                // An older notes table is read across; anything else is refused.
                if (state == DB_OK) {
                    out.status = Result.REPLACE_DB;
                    out.file = file;
                    return out;
                }
                if (state == DB_LEGACY) {
                    out.imported = importLegacyDatabase(context, file);
                    // importLegacyDatabase returns 0 both for an empty notes table and for a
                    // read failure before any note was imported, so both are reported as "empty".
                    if (out.imported <= 0) {
                        return reject(out, "empty");
                    }
                    out.status = Result.IMPORTED;
                    return out;
                }
                if (state == DB_NEWER) {
                    return reject(out, "newer-db");
                }
                return reject(out, state == DB_CORRUPT ? "corrupt" : "incompatible-db");
            }

            String html;
            if (kind == DocumentImporter.KIND_ZIP) {
                // A .doc (OLE compound file) is not what this parses.
                if (!DocumentImporter.isDocx(file)) {
                    return reject(out, "unsupported");
                }
                html = DocumentImporter.docxToHtml(file);
                // A .docx that yields no HTML is treated as empty.
                if (html.length() == 0) {
                    return reject(out, "empty");
                }
            } else if (kind == DocumentImporter.KIND_TEXT) {
                String text = DocumentImporter.readText(file);
                // Whitespace-only text counts as empty.
                if (text.trim().length() == 0) {
                    return reject(out, "empty");
                }
                html = DocumentImporter.textToHtml(text);
            } else {
                return reject(out, "unsupported");
            }
            // The note is titled from the display name, not from the file's contents.
            addNote(context, DocumentImporter.titleFromName(name), html);
            out.status = Result.IMPORTED;
            out.imported = 1;
            return out;
        } catch (Throwable t) {
            // An unreadable file is reported, never crashed on.
            return reject(out, "read-error");
        }
    }

    /**
     * This mutates and returns the same Result. On success, code stays "".
     */
    private static Result reject(Result out, String reason) {
        out.status = Result.REJECTED;
        out.code = reason;
        return out;
    }

    /**
     * Open the file read-only as a database, read its shape without running anything
     * from it, and report whether the app would accept it.
     */
    static int checkDatabase(Context context, File file) {
        SQLiteDatabase db = null;
        try {
            // Read-only mode means validating a candidate never writes to it.
            db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            // quick_check walks the file's own structures.
            String check = "";
            Cursor checkCursor = db.rawQuery("PRAGMA quick_check", null);
            try {
                if (checkCursor.moveToFirst()) {
                    check = checkCursor.getString(0);
                }
            } finally {
                checkCursor.close();
            }
            // quick_check answers a single "ok" row when healthy. Otherwise its first row
            // describes a problem.
            if (!"ok".equalsIgnoreCase(check)) {
                return DB_CORRUPT;
            }
            Set<String> tables = names(db,
                    "SELECT name FROM sqlite_master WHERE type='table'", 0);
            // names() lower-cases everything, so table and column matches ignore case.
            if (!tables.contains("notes") || !tables.contains("folders")) {
                // An older backup holds real notes under its own column names.
                // Recognise it so it can be read across instead of refused.
                if (tables.contains("notes")) {
                    // Column 1 of table_info is the column name.
                    Set<String> legacyCols = names(db, "PRAGMA table_info(notes)", 1);
                    if (legacyCols.contains("title") && legacyCols.contains("note")) {
                        return DB_LEGACY;
                    }
                }
                // This covers a file with neither table, or with notes but none of the old
                // title/note columns.
                return DB_INCOMPATIBLE;
            }
            Set<String> noteCols = names(db, "PRAGMA table_info(notes)", 1);
            Set<String> folderCols = names(db, "PRAGMA table_info(folders)", 1);
            if (!noteCols.contains("id") || !noteCols.contains("title")
                    || !noteCols.contains("content") || !noteCols.contains("folder_id")
                    || !folderCols.contains("id") || !folderCols.contains("name")
                    || !folderCols.contains("parent_id")) {
                return DB_INCOMPATIBLE;
            }
            int version;
            Cursor c = db.rawQuery("PRAGMA user_version", null);
            try {
                // With no row the version is 0, which fails the next check.
                version = c.moveToFirst() ? c.getInt(0) : 0;
            } finally {
                c.close();
            }
            // A file with the right tables but no version set is one this app never wrote.
            if (version < 1) {
                return DB_INCOMPATIBLE;
            }
            if (version > currentVersion(context)) {
                return DB_NEWER;
            }
            return DB_OK;
        } catch (Throwable t) {
            // Any failure to open or query is reported as corrupt, and the finally block still
            // closes the database.
            return DB_CORRUPT;
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Throwable ignore) {
                }
            }
        }
    }

    /** Lower-cased values a query returns in the given column. */
    private static Set<String> names(SQLiteDatabase db, String sql, int column) {
        Set<String> out = new HashSet<>();
        Cursor c = db.rawQuery(sql, null);
        try {
            while (c.moveToNext()) {
                out.add(c.getString(column).toLowerCase());
            }
        } finally {
            c.close();
        }
        return out;
    }

    private static int currentVersion(Context context) {
        // Read DBHelper's version rather than duplicate it here; fall back to 5.
        try {
            // This reads the static field by reflection. If it is missing, not accessible, or not
            // an int, the fallback of 5 is used.
            Field f = DBHelper.class.getDeclaredField("DB_VERSION");
            f.setAccessible(true);
            return f.getInt(null);
        } catch (Throwable t) {
            return 5;
        }
    }

    /** Open the live database and prove it answers. */
    public static boolean liveDatabaseWorks(Context context) {
        try {
            // getWritableDatabase may create or upgrade the file. Running both queries proves that
            // both tables are present. Each cursor is closed at once because only success matters.
            try (DBHelper helper = new DBHelper(context)) {
                SQLiteDatabase db = helper.getWritableDatabase();
                db.rawQuery("SELECT COUNT(*) FROM notes", null).close();
                db.rawQuery("SELECT COUNT(*) FROM folders", null).close();
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** True when a file is a healthy, current SQLite backup of this app. */
    public static boolean isValidBackupFile(Context context, File file) {
        try {
            // Sniffing first means a non-SQLite file is never handed to checkDatabase.
            return DocumentImporter.sniff(file) == DocumentImporter.KIND_SQLITE
                    && checkDatabase(context, file) == DB_OK;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Write one note into the import folder. */
    private static void addNote(Context context, String title, String html) {
        DBHelper dbh = new DBHelper(context);
        long folderId = importFolderId(dbh);
        long now = System.currentTimeMillis();
        dbh.importNote(title, html, folderId, now, now);
    }

    private static long importFolderId(DBHelper dbh) {
        // Only a top-level folder with exactly this name counts. If several match, the first row
        // is used.
        Cursor c = dbh.getWritableDatabase().rawQuery(
                "SELECT id FROM folders WHERE name = ? AND parent_id IS NULL LIMIT 1",
                new String[]{IMPORT_FOLDER_NAME});
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        // No top-level import folder yet: create it.
        return dbh.createFolder(IMPORT_FOLDER_NAME, null);
    }

    // ---------- reading an older backup across ----------

    private static int importLegacyDatabase(Context context, File file) {
        SQLiteDatabase src = null;
        int count = 0;
        try {
            src = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            Cursor c = src.rawQuery(
                    "SELECT title, note, created, modified FROM notes", null);
            try {
                // Returning before DBHelper is touched means an empty legacy table never creates
                // the import folder.
                if (c.getCount() == 0) {
                    return 0;
                }
                DBHelper dbh = new DBHelper(context);
                long folderId = importFolderId(dbh);
                while (c.moveToNext()) {
                    String title = c.isNull(0) ? "" : c.getString(0);
                    String body = c.isNull(1) ? "" : c.getString(1);
                    // A missing created time becomes now. A missing modified time falls back to
                    // created, so modified is never earlier than created for such rows.
                    long created = c.isNull(2) ? System.currentTimeMillis() : c.getLong(2);
                    long modified = c.isNull(3) ? created : c.getLong(3);
                    // A blank or whitespace-only title gets the fixed placeholder title.
                    if (title == null || title.trim().length() == 0) {
                        title = "(\u0628\u062f\u0648\u0646 \u0639\u0646\u0648\u0627\u0646)";
                    }
                    // Old notes are plain text; store them as HTML.
                    dbh.importNote(title, DocumentImporter.textToHtml(body), folderId,
                            created, modified);
                    count++;
                }
                return count;
            } finally {
                c.close();
            }
        } catch (Throwable t) {
            // Notes already imported stay and are counted, so they are not reported as a rejection.
            return count;
        } finally {
            if (src != null) {
                try {
                    src.close();
                } catch (Throwable ignore) {
                }
            }
        }
    }

    // ---------- recovery at startup ----------

    /**
     * When the live database is missing, empty or holds no notes, copy in the newest
     * file set aside in restore_rescue/ that is a healthy database with notes.
     */
    private static void recoverEmptyDatabaseFromRescue(Context context) {
        try {
            File live = context.getDatabasePath("notepad.db");
            // countNotes returns -1 when the file cannot be opened, which is not 0. An unreadable
            // live file is therefore left alone here and is handled by the not-SQLite check in
            // repairBrokenDatabase instead.
            if (live.exists() && live.length() > 0 && countNotes(live) != 0) {
                return;
            }
            File backups = new File(context.getFilesDir(), "restore_rescue");
            File[] files = backups.listFiles();
            if (files == null) {
                return;
            }
            File newest = null;
            for (File candidate : files) {
                String name = candidate.getName();
                // Only files this class moved aside carry this prefix. The newest by lastModified
                // wins. Files moved aside because they were not SQLite fail the checks below and
                // are never copied back.
                if (name.startsWith(BROKEN_PREFIX)
                        && (newest == null || candidate.lastModified() > newest.lastModified())) {
                    newest = candidate;
                }
            }
            // Sniffing first keeps checkDatabase from opening a file that is not SQLite.
            if (newest == null || DocumentImporter.sniff(newest) != DocumentImporter.KIND_SQLITE
                    || checkDatabase(context, newest) != DB_OK) {
                return;
            }
            int count = countNotes(newest);
            if (count <= 0) {
                return;
            }
            // Stale WAL, shared-memory or journal files from the old database must not be applied
            // to the copied-in file, so they are removed before the copy.
            new File(live.getPath() + "-wal").delete();
            new File(live.getPath() + "-shm").delete();
            new File(live.getPath() + "-journal").delete();
            copy(newest, live);
            CrashLogger.record(context, "restored " + count + " notes from "
                    + newest.getName(), null);
        } catch (Throwable t) {
            // Recovery that itself fails must leave the (possibly empty) database be.
        }
    }

    private static int countNotes(File file) {
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            return (int) DatabaseUtils.queryNumEntries(db, "notes");
        } catch (Throwable t) {
            return -1;
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Throwable ignore) {
                }
            }
        }
    }

    /**
     * Before DBHelper opens the live database, notice a file that is not a SQLite
     * database at all, move it aside into restore_rescue/, and where it is a text or
     * .docx document, import its contents as a note. Only a file that is not a SQLite
     * database is ever moved.
     *
     * @return how many notes were recovered (0 when nothing was needed or possible)
     */
    public static int repairBrokenDatabase(Context context) {
        try {
            // A database that exists but holds no notes is swapped before DBHelper opens it.
            recoverEmptyDatabaseFromRescue(context);
            File live = context.getDatabasePath("notepad.db");
            if (!live.exists() || live.length() == 0) {
                return 0;
            }
            int sniffed = DocumentImporter.sniff(live);
            // A live file that sniffs as SQLite is never moved, even if it is damaged.
            if (sniffed == DocumentImporter.KIND_SQLITE) {
                return 0;
            }
            CrashLogger.record(context, "live database is not SQLite (kind "
                    + sniffed + "), moved aside", null);
            File rescue = new File(context.getFilesDir(), "restore_rescue");
            if (!rescue.exists()) {
                rescue.mkdirs();
            }
            // The millisecond timestamp gives each moved-aside file a distinct name.
            File broken = new File(rescue, BROKEN_PREFIX + System.currentTimeMillis() + ".bin");
            // The copy comes before the delete. If copying throws, the catch returns 0 and the
            // live file stays where it is.
            copy(live, broken);
            live.delete();
            new File(live.getPath() + "-wal").delete();
            new File(live.getPath() + "-shm").delete();
            new File(live.getPath() + "-journal").delete();
            // Text or a .docx in the database's place can still be read as a note.
            if (sniffed == DocumentImporter.KIND_TEXT
                    || (sniffed == DocumentImporter.KIND_ZIP && DocumentImporter.isDocx(broken))) {
                // process sniffs the same bytes again, so it cannot answer REPLACE_DB here. Only
                // IMPORTED yields a count.
                Result r = process(context, broken,
                        "\u06cc\u0627\u062f\u062f\u0627\u0634\u062a \u0628\u0627\u0632\u06cc\u0627\u0628\u06cc\u200c\u0634\u062f\u0647");
                if (r.status == Result.IMPORTED) {
                    return r.imported;
                }
            }
            return 0;
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * The same prefix names files when they are moved aside and selects them again during
     * recovery.
     */
    private static final String BROKEN_PREFIX = "notepad-broken-";

    /**
     * This overwrites dst. The nested finally blocks close both streams even when a read or write
     * throws.
     */
    public static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private RestoreHelper() {
    }

    /**
     * The status field decides which of the other fields carry meaning.
     */
    public static final class Result {
        public static final int REPLACE_DB = 1;
        public static final int IMPORTED = 2;
        public static final int REJECTED = 3;

        /** One of REPLACE_DB / IMPORTED / REJECTED. */
        public int status;
        /** Why a file was refused, as a short code. */
        public String code = "";
        /** The validated database copy when status is REPLACE_DB. */
        public File file;
        /** How many notes an import added. */
        public int imported;
    }
}
