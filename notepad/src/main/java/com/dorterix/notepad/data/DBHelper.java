/*
 * Stores folders and notes in SQLite. Folders form a tree through parent_id and notes belong to a
 * folder through folder_id, with NULL meaning top level in both. Public data methods fetch the
 * database from the helper and run a single statement or a short lookup loop. Methods returning a
 * Cursor leave closing it to the caller; the others close their own cursors. onCreate writes the
 * full current schema, while onUpgrade adds columns step by step and checks table_info first, so
 * columns already present are skipped.
 */
package com.dorterix.notepad.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedList;
import java.util.List;

public class DBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "notepad.db";
    /**
     * SQLiteOpenHelper compares this with the stored version and calls onUpgrade when it is
     * higher. A new column therefore needs both an onCreate entry and a new oldVersion block,
     * because fresh installs run only onCreate.
     */
    private static final int DB_VERSION = 5;
    public static final String TABLE_FOLDERS = "folders";
    public static final String TABLE_NOTES = "notes";

    public DBHelper(Context ctx) {
        super(ctx, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // parent_id and folder_id are plain integers with no foreign key constraint. These column
        // lists must match what the upgrade steps produce, since a new database never passes
        // through onUpgrade.
        db.execSQL("CREATE TABLE " + TABLE_FOLDERS + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "name TEXT NOT NULL, "
                + "parent_id INTEGER, "
                + "password_hash TEXT, "
                + "sort_order INTEGER DEFAULT 0, "
                + "created_at INTEGER, "
                + "color TEXT, "
                + "pinned INTEGER DEFAULT 0"
                + ")");
        db.execSQL("CREATE TABLE " + TABLE_NOTES + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "title TEXT, "
                + "content TEXT, "
                + "folder_id INTEGER, "
                + "sort_order INTEGER DEFAULT 0, "
                + "created_at INTEGER, "
                + "updated_at INTEGER, "
                + "password_hash TEXT, "
                + "color TEXT, "
                + "pinned INTEGER DEFAULT 0, "
                + "alarm_at INTEGER, "
                + "alarm_repeat TEXT, "
                + "alarm_weekdays TEXT, "
                + "alarm_type TEXT, "
                + "favorite INTEGER DEFAULT 0"
                + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The blocks are independent ifs with no else, so a version-1 database runs every step in
        // order up to 5, and each step only adds columns.
        if (oldVersion < 2) {
            // The ALTER throws if the column already exists. The exception is swallowed so that
            // the later steps still run.
            try { db.execSQL("ALTER TABLE " + TABLE_NOTES + " ADD COLUMN password_hash TEXT"); }
            catch (Exception ignore) {}
        }
        // Self-heal: add password_hash if it is still missing
        if (oldVersion < 3) {
            try {
                Cursor c = db.rawQuery("PRAGMA table_info(" + TABLE_NOTES + ")", null);
                boolean found = false;
                while (c.moveToNext()) {
                    if ("password_hash".equalsIgnoreCase(c.getString(1))) { found = true; break; }
                }
                c.close();
                if (!found) {
                    db.execSQL("ALTER TABLE " + TABLE_NOTES + " ADD COLUMN password_hash TEXT");
                }
            } catch (Exception ignore) {}
        }
        // Each call checks and alters on its own, so a failure on one column does not stop the
        // rest.
        if (oldVersion < 4) {
            addColumnIfMissing(db, TABLE_FOLDERS, "color", "TEXT");
            addColumnIfMissing(db, TABLE_FOLDERS, "pinned", "INTEGER DEFAULT 0");
            addColumnIfMissing(db, TABLE_NOTES, "color", "TEXT");
            addColumnIfMissing(db, TABLE_NOTES, "pinned", "INTEGER DEFAULT 0");
            addColumnIfMissing(db, TABLE_NOTES, "alarm_at", "INTEGER");
            addColumnIfMissing(db, TABLE_NOTES, "alarm_repeat", "TEXT");
            addColumnIfMissing(db, TABLE_NOTES, "alarm_weekdays", "TEXT");
            addColumnIfMissing(db, TABLE_NOTES, "alarm_type", "TEXT");
        }
        if (oldVersion < 5) {
            addColumnIfMissing(db, TABLE_NOTES, "favorite", "INTEGER DEFAULT 0");
        }
    }

    /**
     * The column is added only when no existing column has that name, compared case-insensitively.
     * Table, column and type are concatenated into the SQL, and the callers pass only fixed
     * literals. Any error is swallowed and leaves the column absent.
     */
    private void addColumnIfMissing(SQLiteDatabase db, String table, String column, String type) {
        try {
            Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            boolean found = false;
            while (c.moveToNext()) {
                if (column.equalsIgnoreCase(c.getString(1))) { found = true; break; }
            }
            c.close();
            if (!found) {
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type);
            }
        } catch (Exception ignore) {}
    }

    /**
     * Failures are swallowed, so callers get no signal whether space was reclaimed.
     */
    public void vacuum() {
        try {
            SQLiteDatabase db = getWritableDatabase();
            // Checkpoint first (folds the WAL back into the main db), then
            // VACUUM shrinks the main db itself.
            try {
                // TRUNCATE also resets the WAL file to zero length. The result cursor is closed at
                // once and its row is never read.
                db.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null).close();
            } catch (Exception ignore) {
                // VACUUM still runs if the checkpoint fails.
            }
            db.execSQL("VACUUM");
        } catch (Exception ignore) {}
    }

    /**
     * Returns the new row id, or -1 if the insert fails. sort_order and pinned take their default
     * 0, and color and password_hash stay NULL.
     */
    public long createFolder(String name, Long parentId) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        if (parentId != null) cv.put("parent_id", parentId);
        else cv.putNull("parent_id");
        cv.put("created_at", System.currentTimeMillis());
        return db.insert(TABLE_FOLDERS, null, cv);
    }

    /**
     * Top-level folders need IS NULL because "= ?" never matches NULL. Pinned rows (1) sort before
     * unpinned ones (0), then by sort_order, then by name.
     */
    public Cursor getFolders(Long parentId) {
        SQLiteDatabase db = getReadableDatabase();
        if (parentId == null) {
            return db.rawQuery("SELECT * FROM " + TABLE_FOLDERS
                    + " WHERE parent_id IS NULL ORDER BY pinned DESC, sort_order, name", null);
        } else {
            return db.rawQuery("SELECT * FROM " + TABLE_FOLDERS
                    + " WHERE parent_id = ? ORDER BY pinned DESC, sort_order, name", new String[]{String.valueOf(parentId)});
        }
    }

    /** Set (non-null) or clear (null) the password lock on a folder. */
    public void setFolderPassword(long folderId, String hash) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        // The value is stored exactly as given; nothing is hashed here. An id with no matching row
        // updates zero rows without error.
        if (hash != null) cv.put("password_hash", hash);
        else cv.putNull("password_hash");
        db.update(TABLE_FOLDERS, cv, "id = ?", new String[]{String.valueOf(folderId)});
    }

    /** Delete a folder row. */
    public void deleteFolder(long folderId) {
        SQLiteDatabase db = getWritableDatabase();
        // Only this row is removed. Subfolders and notes keep their parent_id and folder_id
        // values.
        db.delete(TABLE_FOLDERS, "id = ?", new String[]{String.valueOf(folderId)});
    }

    /** Rename a folder. */
    public void renameFolder(long folderId, String newName) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("name", newName);
        db.update(TABLE_FOLDERS, cv, "id = ?", new String[]{String.valueOf(folderId)});
    }

    public String getFolderPasswordHash(long folderId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT password_hash FROM " + TABLE_FOLDERS
                + " WHERE id = ?", new String[]{String.valueOf(folderId)});
        // Returns null both when no row matches and when the column is NULL, so an unknown id
        // reads the same as an unlocked folder.
        String h = c.moveToFirst() && !c.isNull(0) ? c.getString(0) : null;
        c.close();
        return h;
    }

    public void setFolderColor(long folderId, String color) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        // An empty string is treated like null, so setFolderColor(id, "") stores NULL.
        if (color != null && !color.isEmpty()) cv.put("color", color);
        else cv.putNull("color");
        db.update(TABLE_FOLDERS, cv, "id = ?", new String[]{String.valueOf(folderId)});
    }

    public void setFolderPinned(long folderId, boolean pinned) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        // Stored as 1 or 0 so that "ORDER BY pinned DESC" lists pinned rows first.
        cv.put("pinned", pinned ? 1 : 0);
        db.update(TABLE_FOLDERS, cv, "id = ?", new String[]{String.valueOf(folderId)});
    }

    /** Every folder as id / name / parent_id, ordered by name. */
    public Cursor getAllFoldersFlat() {
        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery("SELECT id, name, parent_id FROM " + TABLE_FOLDERS
                + " ORDER BY name", null);
    }

    /** Ancestor chain (in order, shallowest -> deepest) of a folder's id, so a
     *  full path can be reconstructed.  Empty list = root. */
    public List<String> getFolderPathNames(Long folderId) {
        // Returns names, including the folder's own name. Example: folder 9 "Drafts" has parent 4
        // "Work", which has a NULL parent. The first pass adds "Drafts" and moves to 4, the second
        // puts "Work" in front and ends, giving [Work, Drafts]. A null argument returns an empty
        // list.
        LinkedList<String> path = new LinkedList<>();
        SQLiteDatabase db = getReadableDatabase();
        Long cur = folderId;
        int guard = 0;
        // The guard caps the walk at 50 lookups, so a parent_id cycle ends the loop; deeper chains
        // keep only the 50 deepest names.
        while (cur != null && guard++ < 50) {
            Cursor c = db.rawQuery("SELECT name, parent_id FROM " + TABLE_FOLDERS
                    + " WHERE id = ?", new String[]{String.valueOf(cur)});
            if (c.moveToFirst()) {
                path.addFirst(c.getString(0));
                // The isNull check matters because getLong returns 0 for NULL, which would send
                // the next lookup to id 0 instead of stopping.
                cur = c.isNull(1) ? null : Long.valueOf(c.getLong(1));
            } else {
                // An id that does not exist stops the walk and keeps the names collected so far.
                cur = null;
            }
            c.close();
        }
        return path;
    }

    public long createNote(String title, String content, Long folderId) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("title", title);
        cv.put("content", content);
        if (folderId != null) cv.put("folder_id", folderId);
        else cv.putNull("folder_id");
        // One clock reading serves both fields, so a new note's updated_at equals its created_at.
        long now = System.currentTimeMillis();
        cv.put("created_at", now);
        cv.put("updated_at", now);
        return db.insert(TABLE_NOTES, null, cv);
    }

    /** Write a brand-new note with the given timestamps instead of the
     *  current clock. Times are epoch milliseconds. */
    public long importNote(String title, String content, Long folderId, long createdMs, long updatedMs) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("title", title);
        cv.put("content", content);
        if (folderId != null) cv.put("folder_id", folderId);
        else cv.putNull("folder_id");
        cv.put("created_at", createdMs);
        cv.put("updated_at", updatedMs);
        return db.insert(TABLE_NOTES, null, cv);
    }

    /** Read a note's stored content as is. */
    public String getNoteContentRaw(long id) {
        SQLiteDatabase db = getReadableDatabase();
        // DatabaseUtils.stringForQuery throws SQLiteDoneException when no row matches, and returns
        // null when content is NULL.
        return DatabaseUtils.stringForQuery(db,
                "SELECT content FROM " + TABLE_NOTES + " WHERE id = ?",
                new String[]{String.valueOf(id)});
    }

    public void updateNote(long id, String title, String content) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("title", title);
        cv.put("content", content);
        // The timestamp is refreshed on every save, and searchNotes orders results by it.
        // renameNote and moveNote do not touch it.
        cv.put("updated_at", System.currentTimeMillis());
        db.update(TABLE_NOTES, cv, "id = ?", new String[]{String.valueOf(id)});
    }

    /** Set (non-null) or clear (null) the password lock on a note. */
    public void setNotePassword(long id, String hash) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        if (hash != null) cv.put("password_hash", hash);
        else cv.putNull("password_hash");
        db.update(TABLE_NOTES, cv, "id = ?", new String[]{String.valueOf(id)});
    }

    /** Returns stored password hash, or null if note is not locked. */
    public String getNotePasswordHash(long id) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT password_hash FROM " + TABLE_NOTES
                + " WHERE id = ?", new String[]{String.valueOf(id)});
        String h = c.moveToFirst() && !c.isNull(0) ? c.getString(0) : null;
        c.close();
        return h;
    }

    public void setNoteColor(long id, String color) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        // As with folders, an empty color clears the column to NULL.
        if (color != null && !color.isEmpty()) cv.put("color", color);
        else cv.putNull("color");
        db.update(TABLE_NOTES, cv, "id = ?", new String[]{String.valueOf(id)});
    }

    public void setNotePinned(long id, boolean pinned) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("pinned", pinned ? 1 : 0);
        db.update(TABLE_NOTES, cv, "id = ?", new String[]{String.valueOf(id)});
    }

    /** Favorites are note-only (folders have no favorite column). */
    public void setNoteFavorite(long id, boolean favorite) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("favorite", favorite ? 1 : 0);
        db.update(TABLE_NOTES, cv, "id = ?", new String[]{String.valueOf(id)});
    }

    /** Every favorited note, regardless of folder or password. */
    public Cursor getFavoriteNotes() {
        SQLiteDatabase db = getReadableDatabase();
        // Filters only on the flag, so notes inside locked folders and locked notes are both
        // included.
        return db.rawQuery("SELECT * FROM " + TABLE_NOTES
                + " WHERE favorite = 1 ORDER BY title", null);
    }

    /** Set or clear a reminder. alarm_at=null clears it; each null argument
     *  stores NULL in its column. */
    public void setNoteReminder(long id, Long alarmAtMs, String repeat, String weekdays, String type) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        // Each argument is written independently, so passing null for repeat alone clears only
        // alarm_repeat and leaves alarm_at set.
        if (alarmAtMs != null) cv.put("alarm_at", alarmAtMs);
        else cv.putNull("alarm_at");
        if (repeat != null) cv.put("alarm_repeat", repeat);
        else cv.putNull("alarm_repeat");
        if (weekdays != null) cv.put("alarm_weekdays", weekdays);
        else cv.putNull("alarm_weekdays");
        if (type != null) cv.put("alarm_type", type);
        else cv.putNull("alarm_type");
        db.update(TABLE_NOTES, cv, "id = ?", new String[]{String.valueOf(id)});
    }

    /** Columns: alarm_at, alarm_repeat, alarm_weekdays, alarm_type. */
    public Cursor getNoteReminder(long id) {
        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery("SELECT alarm_at, alarm_repeat, alarm_weekdays, alarm_type FROM "
                + TABLE_NOTES + " WHERE id = ?", new String[]{String.valueOf(id)});
    }

    public Cursor getAllActiveReminders() {
        SQLiteDatabase db = getReadableDatabase();
        // A non-NULL alarm_at is the only condition; repeat, weekdays and type are returned for
        // the caller to interpret.
        return db.rawQuery("SELECT id, title, alarm_at, alarm_repeat, alarm_weekdays, alarm_type FROM "
                + TABLE_NOTES + " WHERE alarm_at IS NOT NULL", null);
    }

    public void renameNote(long id, String newTitle) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("title", newTitle);
        db.update(TABLE_NOTES, cv, "id = ?", new String[]{String.valueOf(id)});
    }

    public void moveNote(long id, Long newFolderId) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        if (newFolderId != null) cv.put("folder_id", newFolderId);
        else cv.putNull("folder_id");
        db.update(TABLE_NOTES, cv, "id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Copies only title and content. The new note gets fresh timestamps, default pin and favorite,
     * and no color, password or reminder.
     */
    public long copyNote(long id, Long newFolderId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT title, content FROM " + TABLE_NOTES
                + " WHERE id = ?", new String[]{String.valueOf(id)});
        // Stays -1 when the source id does not exist, so that case is distinguishable from an
        // insert failure only by checking the source first.
        long newId = -1;
        if (c.moveToFirst()) {
            String title = c.getString(0);
            String content = c.getString(1);
            newId = createNote(title, content, newFolderId);
        }
        c.close();
        return newId;
    }

    public void deleteNote(long id) {
        SQLiteDatabase db = getWritableDatabase();
        // Removes just this row; any reminder stored in its columns goes with it.
        db.delete(TABLE_NOTES, "id = ?", new String[]{String.valueOf(id)});
    }

    public Cursor getNotes(Long folderId) {
        SQLiteDatabase db = getReadableDatabase();
        // NULL needs IS NULL here for the same reason as in getFolders.
        if (folderId == null) {
            return db.rawQuery("SELECT * FROM " + TABLE_NOTES
                    + " WHERE folder_id IS NULL ORDER BY pinned DESC, sort_order, title", null);
        } else {
            return db.rawQuery("SELECT * FROM " + TABLE_NOTES
                    + " WHERE folder_id = ? ORDER BY pinned DESC, sort_order, title",
                    new String[]{String.valueOf(folderId)});
        }
    }

    public Cursor searchNotes(String query) {
        SQLiteDatabase db = getReadableDatabase();
        // The query is wrapped in % on both sides, so any % or _ it contains acts as a wildcard.
        // SQLite LIKE ignores case for ASCII letters. Results span every folder, newest edit
        // first. A null query makes both patterns "%null%".
        return db.rawQuery("SELECT * FROM " + TABLE_NOTES
                + " WHERE title LIKE ? OR content LIKE ? ORDER BY updated_at DESC",
                new String[]{"%" + query + "%", "%" + query + "%"});
    }

    public Cursor getNoteById(long id) {
        SQLiteDatabase db = getReadableDatabase();
        // Returns at most one row, since id is the primary key. The caller must close the cursor.
        return db.rawQuery("SELECT * FROM " + TABLE_NOTES
                + " WHERE id = ?", new String[]{String.valueOf(id)});
    }
}
