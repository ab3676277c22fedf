/*
 * Exposes the note app's database and device actions to JavaScript running in a WebView. Each
 * @JavascriptInterface method takes strings, numbers or booleans and returns a string (mostly JSON
 * text), a primitive, or nothing. Reads and writes go through the one DBHelper created with the
 * bridge, and cursors are turned into JSON arrays or objects and closed in finally blocks. Parent
 * and folder ids that may be absent arrive as strings, and either a Java null or the literal text
 * "null" means no id. UI, file and sharing work is forwarded to MainActivity, with view work
 * posted through runOnUiThread. Image fetching runs on its own thread and reports back by
 * evaluating a JavaScript callback.
 */
package com.dorterix.notepad.bridge;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dorterix.notepad.MainActivity;
import com.dorterix.notepad.data.CrashLogger;
import com.dorterix.notepad.data.DBHelper;
import com.dorterix.notepad.data.RestoreHelper;
import com.dorterix.notepad.provider.SimpleFileProvider;
import com.dorterix.notepad.reminder.ReminderScheduler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance keeps the context it was built with. Many methods only act when that context is a
 * MainActivity or an Activity; otherwise they return a fixed fallback such as false, -1, "[]" or
 * "{}", or do nothing.
 */
public class JSBridge {

    /**
     * Kept exactly as passed in, because its runtime type decides which UI-dependent calls run. A
     * non-activity context turns those calls into their fallbacks.
     */
    private final Context context;
    /**
     * A single database helper shared by every call on this bridge; each cursor it returns is
     * closed here after use.
     */
    private final DBHelper db;

    public JSBridge(Context context) {
        this.context = context;
        this.db = new DBHelper(context);
    }

    // --- Crash report ---

    @JavascriptInterface
    public String takeCrashLog() {
        // Hands back whatever CrashLogger has pending for this context. getNoteContent and
        // updateNote below add such records through CrashLogger.record.
        return CrashLogger.takePending(context);
    }

    // --- Folders ---

    @JavascriptInterface
    public String getFolders(String parentIdStr) {
        // A missing id or the text "null" becomes a null parent. Any other value must parse as a
        // long, so text like "abc" throws NumberFormatException out of the call before the
        // database is queried.
        Long parentId = (parentIdStr == null || parentIdStr.equals("null"))
                ? null : Long.parseLong(parentIdStr);
        Cursor c = db.getFolders(parentId);
        JSONArray arr = new JSONArray();
        try {
            while (c.moveToNext()) {
                JSONObject obj = new JSONObject();
                // Required columns use getColumnIndexOrThrow. If one is missing, the exception is
                // swallowed below and the array built so far is returned.
                obj.put("id", c.getLong(c.getColumnIndexOrThrow("id")));
                obj.put("name", c.getString(c.getColumnIndexOrThrow("name")));
                // Only the presence of a hash is exposed, never the hash itself: locked is true
                // when password_hash is non-null.
                obj.put("locked", !c.isNull(c.getColumnIndexOrThrow("password_hash")));
                // Optional columns may be absent from the cursor.
                int colorIdx = c.getColumnIndex("color");
                obj.put("color", (colorIdx >= 0 && !c.isNull(colorIdx)) ? c.getString(colorIdx) : JSONObject.NULL);
                int pinnedIdx = c.getColumnIndex("pinned");
                // Any non-zero integer counts as pinned, so a stored 1 gives true, while 0 or an
                // absent column gives false.
                obj.put("pinned", pinnedIdx >= 0 && c.getInt(pinnedIdx) != 0);
                arr.put(obj);
            }
        } catch (Exception ignored) {
        } finally {
            // Closed whether or not a row failed, so a JSON or column error never leaves the
            // cursor open.
            c.close();
        }
        // Always a JSON array; it is "[]" when there are no rows or the first row failed.
        return arr.toString();
    }

    /**
     * Uses the same null or "null" parent rule as getFolders and returns whatever id
     * DBHelper.createFolder gives.
     */
    @JavascriptInterface
    public long createFolder(String name, String parentIdStr) {
        Long parentId = (parentIdStr == null || parentIdStr.equals("null"))
                ? null : Long.parseLong(parentIdStr);
        return db.createFolder(name, parentId);
    }

    @JavascriptInterface
    public void setFolderPassword(long folderId, String password) {
        // A null or empty password stores a null hash, which unlocks the folder. Otherwise the
        // 64-character lowercase SHA-256 hex digest is stored.
        String hash = (password == null || password.isEmpty())
                ? null : sha256(password);
        db.setFolderPassword(folderId, hash);
    }

    @JavascriptInterface
    public boolean isFolderLocked(long folderId) {
        // Locked simply means a hash is stored; setting an empty password makes this false again.
        return db.getFolderPasswordHash(folderId) != null;
    }

    @JavascriptInterface
    public boolean checkFolderPassword(long folderId, String password) {
        String stored = db.getFolderPasswordHash(folderId);
        // An unlocked folder accepts any password, including null.
        if (stored == null) return true;
        if (password == null) return false;
        // Compares lowercase hex digests, so the same text always matches and a different one
        // never does.
        return stored.equals(sha256(password));
    }

    @JavascriptInterface
    public void renameFolder(long folderId, String newName) {
        db.renameFolder(folderId, newName);
    }

    @JavascriptInterface
    public void deleteFolder(long folderId) {
        db.deleteFolder(folderId);
    }

    @JavascriptInterface
    public void setFolderColor(long folderId, String color) {
        db.setFolderColor(folderId, color);
    }

    @JavascriptInterface
    public void setFolderPinned(long folderId, boolean pinned) {
        db.setFolderPinned(folderId, pinned);
    }

    @JavascriptInterface
    public String getAllFoldersFlat() {
        // Unlike getFolders, columns are read by position: 0 is id, 1 is name and 2 is the parent
        // id. The query behind DBHelper.getAllFoldersFlat has to keep that order.
        Cursor c = db.getAllFoldersFlat();
        JSONArray arr = new JSONArray();
        try {
            while (c.moveToNext()) {
                JSONObject obj = new JSONObject();
                obj.put("id", c.getLong(0));
                obj.put("name", c.getString(1));
                // A null parent becomes JSON null, so top-level folders stay distinct from a
                // parent whose id is 0.
                obj.put("parentId", c.isNull(2) ? JSONObject.NULL : c.getLong(2));
                arr.put(obj);
            }
        } catch (Exception ignored) {
        } finally {
            c.close();
        }
        return arr.toString();
    }

    // --- Clipboard ---

    @JavascriptInterface
    public boolean setClipboardHtml(String html, String text) {
        try {
            // Null html or text become empty strings so ClipData always receives non-null values.
            // "Notepad" is only the clip's label.
            ClipboardManager cb = (ClipboardManager)
                    context.getSystemService(Context.CLIPBOARD_SERVICE);
            // A missing clipboard service yields false rather than an exception.
            if (cb == null) return false;
            ClipData clip = ClipData.newHtmlText(
                    "Notepad", text == null ? "" : text, html == null ? "" : html);
            cb.setPrimaryClip(clip);
            return true;
        } catch (Exception e) {
            // Any exception is reported to JavaScript as false instead of propagating into the
            // WebView.
            return false;
        }
    }

    @JavascriptInterface
    public boolean setClipboardText(String text) {
        try {
            ClipboardManager cb = (ClipboardManager)
                    context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cb == null) return false;
            ClipData clip = ClipData.newPlainText(
                    "Notepad", text == null ? "" : text);
            cb.setPrimaryClip(clip);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @JavascriptInterface
    public String getClipboardHtml() {
        try {
            ClipboardManager cb = (ClipboardManager)
                    context.getSystemService(Context.CLIPBOARD_SERVICE);
            // Every failure path returns an empty string, so the caller cannot tell an empty
            // clipboard from an error.
            if (cb == null || !cb.hasPrimaryClip()) return "";
            ClipData clip = cb.getPrimaryClip();
            if (clip == null || clip.getItemCount() == 0) return "";
            // Only the first item is read; a plain-text clip has no HTML and gives "".
            CharSequence html = clip.getItemAt(0).getHtmlText();
            return html == null ? "" : html.toString();
        } catch (Exception e) {
            return "";
        }
    }

    @JavascriptInterface
    public String getClipboardText() {
        try {
            ClipboardManager cb = (ClipboardManager)
                    context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cb == null || !cb.hasPrimaryClip()) return "";
            ClipData clip = cb.getPrimaryClip();
            if (clip == null || clip.getItemCount() == 0) return "";
            // coerceToText also turns non-text items, such as a URI or an intent, into text, so
            // this returns something for clips that are not plain text.
            CharSequence text = clip.getItemAt(0).coerceToText(context);
            return text == null ? "" : text.toString();
        } catch (Exception e) {
            return "";
        }
    }

    // --- Cache ---

    /**
     * Clears the WebView cache and the app cache directories.
     * Does NOT touch user data: database directories and .db/-wal/-shm/-journal files are skipped.
     */
    @JavascriptInterface
    public boolean clearAppCache() {
        try {
            // The WebView cache is cleared on the UI thread, where WebView calls must run. The
            // file deletions below run on the calling bridge thread and do not wait for it.
            if (context instanceof MainActivity) {
                final MainActivity activity = (MainActivity) context;
                activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        activity.clearWebViewCache();
                    }
                });
            }
            // Both directories go through the guarded delete, so database-like files inside them
            // survive.
            File cache = context.getCacheDir();
            if (cache != null) {
                deleteDirContentsSafe(cache);
            }
            File codeCache = context.getCodeCacheDir();
            if (codeCache != null) {
                deleteDirContentsSafe(codeCache);
            }
            // True only means no exception reached here; files that fail to delete are not
            // reported.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Recursively deletes contents but never touches paths that look like the SQLite database dir or files. */
    private static void deleteDirContentsSafe(File dir) {
        // Returns at once for null or a non-directory, which also stops the recursion.
        if (dir == null || !dir.isDirectory()) return;
        String abs = dir.getAbsolutePath();
        if (abs != null) {
            // A path containing /databases, or ending in databases, is skipped entirely. For
            // example, a nested cache/databases directory is left untouched with all its contents.
            String low = abs.toLowerCase();
            if (low.contains("/databases") || low.endsWith("databases")) return;
        }
        File[] children = dir.listFiles();
        // listFiles gives null on an I/O error, which is treated like an empty directory.
        if (children == null) return;
        for (File child : children) {
            if (child == null) continue;
            String n = child.getName() != null ? child.getName().toLowerCase() : "";
            // Names are lowercased first, so DATA.DB and data.db-wal are both kept. Any name
            // ending in -wal, -shm or -journal is kept too, whatever its prefix.
            if (n.endsWith(".db") || n.endsWith(".db-wal") || n.endsWith(".db-shm")
                    || n.endsWith("-wal") || n.endsWith("-shm") || n.endsWith("-journal")
                    || n.equals("databases") || n.equals("notepad.db")) {
                continue;
            }
            // Subdirectories are emptied but not removed, so the folder tree itself stays in
            // place.
            if (child.isDirectory()) {
                deleteDirContentsSafe(child);
            } else {
                // The result of delete is ignored; a file that cannot be removed is left silently.
                child.delete();
            }
        }
    }

    /**
     * Unlike the guarded variant, this removes every child and then each emptied subdirectory,
     * with no database-name filter.
     */
    private static void deleteDirContents(File dir) {
        if (dir == null || !dir.isDirectory()) return;
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            // Recursing before delete empties each subdirectory first, since File.delete fails on
            // a non-empty directory.
            if (child.isDirectory()) deleteDirContents(child);
            child.delete();
        }
    }

    // --- Crypto ---

    private static String sha256(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Hashing the UTF-8 bytes keeps the digest identical for non-ASCII passwords on every
            // device.
            byte[] hash = md.digest(input.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Each byte prints as two lowercase hex digits. A negative byte still gives two
            // digits, for example (byte)-1 gives ff, so 32 bytes always produce 64 characters.
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            return input;
        }
    }

    // --- Notes ---

    @JavascriptInterface
    public String getNotes(String folderIdStr) {
        // A null or "null" id passes a null folder to DBHelper.getNotes; any other text must parse
        // as a long.
        Long folderId = (folderIdStr == null || folderIdStr.equals("null"))
                ? null : Long.parseLong(folderIdStr);
        Cursor c = db.getNotes(folderId);
        JSONArray arr = new JSONArray();
        try {
            while (c.moveToNext()) {
                JSONObject obj = new JSONObject();
                obj.put("id", c.getLong(c.getColumnIndexOrThrow("id")));
                obj.put("title", c.getString(c.getColumnIndexOrThrow("title")));
                // Every column except id and title is looked up with getColumnIndex. A cursor
                // lacking them still yields rows, with locked, pinned and favorite false and color
                // and createdAt null.
                int lockIdx = c.getColumnIndex("password_hash");
                obj.put("locked", lockIdx >= 0 && !c.isNull(lockIdx));
                int colorIdx = c.getColumnIndex("color");
                obj.put("color", (colorIdx >= 0 && !c.isNull(colorIdx)) ? c.getString(colorIdx) : JSONObject.NULL);
                int pinIdx = c.getColumnIndex("pinned");
                obj.put("pinned", pinIdx >= 0 && c.getInt(pinIdx) != 0);
                int alarmIdx = c.getColumnIndex("alarm_at");
                // hasReminder only reports that alarm_at is set; the time itself comes from
                // getNoteReminder.
                obj.put("hasReminder", alarmIdx >= 0 && !c.isNull(alarmIdx));
                int createdIdx = c.getColumnIndex("created_at");
                // createdAt is emitted as the raw long stored in the row, or as JSON null.
                obj.put("createdAt", (createdIdx >= 0 && !c.isNull(createdIdx))
                        ? c.getLong(createdIdx) : JSONObject.NULL);
                int favIdx = c.getColumnIndex("favorite");
                obj.put("favorite", favIdx >= 0 && c.getInt(favIdx) != 0);
                arr.put(obj);
            }
        } catch (Exception ignored) {
        } finally {
            c.close();
        }
        return arr.toString();
    }

    @JavascriptInterface
    public long getNoteFolderId(long noteId) {
        Cursor c = db.getNoteById(noteId);
        try {
            // -1 stands for no row, no folder_id column, a null folder or any error, so callers
            // cannot tell these apart.
            if (!c.moveToFirst()) return -1L;
            int idx = c.getColumnIndex("folder_id");
            if (idx < 0 || c.isNull(idx)) return -1L;
            return c.getLong(idx);
        } catch (Exception e) {
            return -1L;
        } finally {
            // The cursor is closed even on the early returns above.
            c.close();
        }
    }

    @JavascriptInterface
    public String getNoteContent(long noteId) {
        Cursor c = db.getNoteById(noteId);
        JSONObject obj = new JSONObject();
        // A failure reading the content must not fail the whole call.
        try {
            // A missing note leaves obj empty, and the call returns "{}".
            if (c.moveToFirst()) {
                obj.put("id", c.getLong(c.getColumnIndexOrThrow("id")));
                obj.put("title", c.getString(c.getColumnIndexOrThrow("title")));
                try {
                    // Content is read through a separate DBHelper call rather than from this
                    // cursor. Its failure is caught on its own, so id and createdAt are still
                    // added after it.
                    String raw = db.getNoteContentRaw(noteId);
                    obj.put("content", raw != null ? raw : "");
                } catch (Throwable t) {
                    CrashLogger.record(context, "getNoteContent(" + noteId + ")", t);
                    // content stays absent; id and title are still returned
                }
                int createdIdx = c.getColumnIndex("created_at");
                obj.put("createdAt", (createdIdx >= 0 && !c.isNull(createdIdx))
                        ? c.getLong(createdIdx) : JSONObject.NULL);
            }
        } catch (Exception e) {
            // Errors outside the inner block are logged, and whatever keys were already put are
            // still returned.
            CrashLogger.record(context, "getNoteContent(" + noteId + ")", e);
        } finally {
            c.close();
        }
        return obj.toString();
    }

    @JavascriptInterface
    public long createNote(String title, String content, String folderIdStr) {
        // Uses the same folder-id parsing as getNotes; an unparsable id throws before anything is
        // written.
        Long folderId = (folderIdStr == null || folderIdStr.equals("null"))
                ? null : Long.parseLong(folderIdStr);
        return db.createNote(title, content, folderId);
    }

    @JavascriptInterface
    public boolean updateNote(long id, String title, String content) {
        try {
            // Any Throwable, including errors such as OutOfMemoryError, is logged with only the
            // content length, never the text, and reported as false.
            db.updateNote(id, title, content);
            return true;
        } catch (Throwable t) {
            CrashLogger.record(context, "updateNote(" + id + ", length "
                    + (content == null ? 0 : content.length()) + ")", t);
            return false;
        }
    }

    @JavascriptInterface
    public boolean setNotePassword(long noteId, String password) {
        // Same hashing rule as folders: a null or empty password clears the lock.
        String hash = (password == null || password.isEmpty())
                ? null : sha256(password);
        db.setNotePassword(noteId, hash);
        // Verify the hash was persisted.
        String stored = db.getNotePasswordHash(noteId);
        // If nothing is stored afterward, success means a clear was requested; a requested hash
        // that reads back as null gives false.
        if (stored == null) return hash == null; // clearing
        // A stored hash that differs from the requested one gives false.
        return stored.equals(hash);
    }

    @JavascriptInterface
    public void setNoteColor(long noteId, String color) {
        db.setNoteColor(noteId, color);
    }

    @JavascriptInterface
    public void setNotePinned(long noteId, boolean pinned) {
        db.setNotePinned(noteId, pinned);
    }

    @JavascriptInterface
    public void setNoteFavorite(long noteId, boolean favorite) {
        db.setNoteFavorite(noteId, favorite);
    }

    @JavascriptInterface
    public String getFavoriteNotes() {
        // Rows carry the same keys as getNotes.
        Cursor c = db.getFavoriteNotes();
        JSONArray arr = new JSONArray();
        try {
            while (c.moveToNext()) {
                JSONObject obj = new JSONObject();
                obj.put("id", c.getLong(c.getColumnIndexOrThrow("id")));
                obj.put("title", c.getString(c.getColumnIndexOrThrow("title")));
                int lockIdx = c.getColumnIndex("password_hash");
                obj.put("locked", lockIdx >= 0 && !c.isNull(lockIdx));
                int colorIdx = c.getColumnIndex("color");
                obj.put("color", (colorIdx >= 0 && !c.isNull(colorIdx)) ? c.getString(colorIdx) : JSONObject.NULL);
                int pinIdx = c.getColumnIndex("pinned");
                obj.put("pinned", pinIdx >= 0 && c.getInt(pinIdx) != 0);
                int alarmIdx = c.getColumnIndex("alarm_at");
                obj.put("hasReminder", alarmIdx >= 0 && !c.isNull(alarmIdx));
                int createdIdx = c.getColumnIndex("created_at");
                obj.put("createdAt", (createdIdx >= 0 && !c.isNull(createdIdx))
                        ? c.getLong(createdIdx) : JSONObject.NULL);
                // favorite is written as true without reading any column, so the JSON relies on
                // DBHelper.getFavoriteNotes returning only favorites.
                obj.put("favorite", true);
                arr.put(obj);
            }
        } catch (Exception ignored) {
        } finally {
            c.close();
        }
        return arr.toString();
    }

    /** True when exact alarms can be scheduled. */
    @JavascriptInterface
    public boolean canScheduleExactAlarms() {
        // Without a MainActivity context, the answer defaults to true.
        if (context instanceof MainActivity) {
            return ((MainActivity) context).canScheduleExactAlarms();
        }
        return true;
    }

    /** Opens the system exact alarm settings for this app. */
    @JavascriptInterface
    public void openExactAlarmSettings() {
        // Does nothing outside a MainActivity.
        if (context instanceof MainActivity) {
            ((MainActivity) context).openExactAlarmSettings();
        }
    }

    /** atMillis <= 0 clears the reminder. */
    @JavascriptInterface
    public void setNoteReminder(long noteId, long atMillis, String repeat, String weekdays, String type) {
        // The row's four reminder fields are nulled before the alarm is cancelled, both keyed by
        // noteId. This is the same path clearNoteReminder takes.
        if (atMillis <= 0) {
            db.setNoteReminder(noteId, null, null, null, null);
            ReminderScheduler.cancel(context, noteId);
            return;
        }
        // The row is written first, and only atMillis reaches the scheduler. repeat, weekdays and
        // type are just stored and come back through getNoteReminder.
        db.setNoteReminder(noteId, atMillis, repeat, weekdays, type);
        ReminderScheduler.scheduleExact(context, noteId, atMillis);
    }

    @JavascriptInterface
    public void clearNoteReminder(long noteId) {
        db.setNoteReminder(noteId, null, null, null, null);
        ReminderScheduler.cancel(context, noteId);
    }

    /** Returns JSON {atMillis,repeat,weekdays,type} or "null" when none. */
    @JavascriptInterface
    public String getNoteReminder(long noteId) {
        Cursor c = db.getNoteReminder(noteId);
        try {
            // Columns are positional: 0 is the time, 1 repeat, 2 weekdays and 3 type. A missing
            // row or null time gives the text "null", which JSON.parse turns into null.
            if (!c.moveToFirst() || c.isNull(0)) return "null";
            JSONObject obj = new JSONObject();
            try {
                obj.put("atMillis", c.getLong(0));
                // Null columns fall back to "none", "" and "notification", so all four keys are
                // present whenever the puts succeed.
                obj.put("repeat", c.isNull(1) ? "none" : c.getString(1));
                obj.put("weekdays", c.isNull(2) ? "" : c.getString(2));
                obj.put("type", c.isNull(3) ? "notification" : c.getString(3));
            } catch (Exception ignored) {
            }
            return obj.toString();
        } finally {
            c.close();
        }
    }

    // --- Save text file ---

    @JavascriptInterface
    public void saveTextFileToDevice(String suggestedName, String content) {
        // Silently does nothing outside a MainActivity; the caller gets no result either way.
        if (context instanceof MainActivity) {
            ((MainActivity) context).saveTextFileToDevice(suggestedName, content);
        }
    }

    // --- Backup / Restore ---

    @JavascriptInterface
    public void startBackup() {
        // Backup and restore are started in MainActivity; these calls give JavaScript no result.
        if (context instanceof MainActivity) {
            ((MainActivity) context).startBackup();
        }
    }

    @JavascriptInterface
    public void startRestore() {
        if (context instanceof MainActivity) {
            ((MainActivity) context).startRestore();
        }
    }

    @JavascriptInterface
    public boolean performSilentAutoBackup() {
        // Returns MainActivity's result directly; false also covers the case with no activity.
        if (context instanceof MainActivity) {
            return ((MainActivity) context).performSilentAutoBackup();
        }
        return false;
    }

    /** JSON list of auto-backups. */
    @JavascriptInterface
    public String listAutoBackups() {
        if (context instanceof MainActivity) {
            return ((MainActivity) context).listAutoBackupsJson();
        }
        // Gives an empty JSON array when no MainActivity is available.
        return "[]";
    }

    @JavascriptInterface
    public boolean restoreFromAutoBackup(String fileName) {
        // The file name is passed through unchanged.
        if (context instanceof MainActivity) {
            return ((MainActivity) context).restoreFromAutoBackup(fileName);
        }
        return false;
    }

    // --- SQLite maintenance ---

    @JavascriptInterface
    public boolean compactDatabase() {
        try {
            // Any exception from vacuum becomes false.
            db.vacuum();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Database size in bytes including its -wal and -shm files, or -1 if unknown. */
    @JavascriptInterface
    public long getDatabaseSizeBytes() {
        try {
            if (context instanceof MainActivity) {
                // Sums the main file and its -wal and -shm siblings. File.length returns 0 for a
                // missing file, so a database with no WAL reports, for example, 40960 + 0 + 0 =
                // 40960.
                File dbFile = ((MainActivity) context).getDatabasePath("notepad.db");
                long size = dbFile.length();
                size += new File(dbFile.getPath() + "-wal").length();
                size += new File(dbFile.getPath() + "-shm").length();
                return size;
            }
        } catch (Exception ignored) {
        }
        // -1 for a non-MainActivity context or any exception.
        return -1;
    }

    @JavascriptInterface
    public String getAppInfo() {
        if (context instanceof MainActivity) {
            return ((MainActivity) context).getAppInfoJson();
        }
        // Empty JSON object fallback.
        return "{}";
    }

    @JavascriptInterface
    public void shareOwnApk() {
        if (!(context instanceof MainActivity)) return;
        final MainActivity activity = (MainActivity) context;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    // Reads the installed package path from the package manager, copies that file
                    // into files/exports/Notepad.apk and shares the copy. The shared uri therefore
                    // points inside the app's own files directory.
                    String sourceDir = activity.getPackageManager()
                            .getApplicationInfo(activity.getPackageName(), 0)
                            .sourceDir;
                    File src = new File(sourceDir);
                    // The same exports directory that exportAndShare writes to.
                    File exportDir = new File(activity.getFilesDir(), "exports");
                    if (!exportDir.exists()) exportDir.mkdirs();
                    File out = new File(exportDir, "Notepad.apk");
                    RestoreHelper.copy(src, out);
                    shareExportedFile(activity, out, "application/vnd.android.package-archive");
                } catch (Exception ignored) {
                }
            }
        });
    }

    @JavascriptInterface
    public void openTextFilePicker() {
        // Does nothing outside a MainActivity.
        if (context instanceof MainActivity) {
            ((MainActivity) context).openTextFilePicker();
        }
    }

    // --- Note query ---

    @JavascriptInterface
    public boolean isNoteLocked(long noteId) {
        // Locked simply means a hash is stored for the note.
        return db.getNotePasswordHash(noteId) != null;
    }

    @JavascriptInterface
    public boolean checkNotePassword(long noteId, String password) {
        String stored = db.getNotePasswordHash(noteId);
        if (stored == null) return true;
        // Same rules as checkFolderPassword in one expression: an unlocked note accepts anything,
        // and a null password fails against a stored hash.
        return password != null && stored.equals(sha256(password));
    }

    @JavascriptInterface
    public void renameNote(long noteId, String newTitle) {
        db.renameNote(noteId, newTitle);
    }

    @JavascriptInterface
    public void moveNote(long noteId, String folderIdStr) {
        // Null or "null" passes a null folder to DBHelper.moveNote; any other text must parse as a
        // long.
        Long folderId = (folderIdStr == null || folderIdStr.equals("null"))
                ? null : Long.parseLong(folderIdStr);
        db.moveNote(noteId, folderId);
    }

    @JavascriptInterface
    public long copyNote(long noteId, String folderIdStr) {
        Long folderId = (folderIdStr == null || folderIdStr.equals("null"))
                ? null : Long.parseLong(folderIdStr);
        // Same folder parsing; returns the id DBHelper.copyNote gives.
        return db.copyNote(noteId, folderId);
    }

    @JavascriptInterface
    public void deleteNote(long noteId) {
        db.deleteNote(noteId);
    }

    @JavascriptInterface
    public String searchNotes(String query) {
        // The query goes to DBHelper unchanged. Rows carry the same keys as getNotes except
        // pinned, which is not emitted here.
        Cursor c = db.searchNotes(query);
        JSONArray arr = new JSONArray();
        try {
            while (c.moveToNext()) {
                JSONObject obj = new JSONObject();
                obj.put("id", c.getLong(c.getColumnIndexOrThrow("id")));
                obj.put("title", c.getString(c.getColumnIndexOrThrow("title")));
                int lockIdx = c.getColumnIndex("password_hash");
                obj.put("locked", lockIdx >= 0 && !c.isNull(lockIdx));
                int colorIdx = c.getColumnIndex("color");
                obj.put("color", (colorIdx >= 0 && !c.isNull(colorIdx)) ? c.getString(colorIdx) : JSONObject.NULL);
                int alarmIdx = c.getColumnIndex("alarm_at");
                obj.put("hasReminder", alarmIdx >= 0 && !c.isNull(alarmIdx));
                int createdIdx = c.getColumnIndex("created_at");
                obj.put("createdAt", (createdIdx >= 0 && !c.isNull(createdIdx))
                        ? c.getLong(createdIdx) : JSONObject.NULL);
                int favIdx = c.getColumnIndex("favorite");
                obj.put("favorite", favIdx >= 0 && c.getInt(favIdx) != 0);
                arr.put(obj);
            }
        } catch (Exception ignored) {
        } finally {
            c.close();
        }
        return arr.toString();
    }

    @JavascriptInterface
    public String getNoteFolderPath(long noteId) {
        Cursor c = db.getNoteById(noteId);
        Long folderId = null;
        try {
            if (c.moveToFirst()) {
                // Here folder_id is required; a missing column throws out of the call after the
                // cursor is closed.
                int idx = c.getColumnIndexOrThrow("folder_id");
                if (!c.isNull(idx)) folderId = c.getLong(idx);
            }
        } finally {
            c.close();
        }

        // A missing note or null folder passes null to getFolderPathNames. The names go into the
        // JSON array in the list's order.
        List<String> names = db.getFolderPathNames(folderId);
        JSONArray arr = new JSONArray();
        for (String n : names) arr.put(n);
        return arr.toString();
    }

    // --- Dark mode ---

    @JavascriptInterface
    public void setDarkMode(final boolean dark) {
        // Any Activity gets the status bar change; the editor background changes only for
        // MainActivity.
        if (!(context instanceof Activity)) return;
        final Activity activity = (Activity) context;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                Window w = activity.getWindow();
                View decor = w.getDecorView();
                int flags = decor.getSystemUiVisibility();
                // Dark clears the light-status-bar flag so icons turn light on the dark bar, and
                // light sets it so icons are dark on white. All other visibility flags are
                // preserved by masking.
                decor.setSystemUiVisibility(dark
                        ? flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        : flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                // #1e1e1e is the same shade applied to the editor background below, so the bar and
                // the editor match.
                w.setStatusBarColor(dark ? Color.parseColor("#1e1e1e") : Color.WHITE);
                if (activity instanceof MainActivity) {
                    WebView ew = ((MainActivity) activity).getEditorWebView();
                    if (ew != null) {
                        ew.setBackgroundColor(dark
                                ? Color.parseColor("#1e1e1e")
                                : Color.WHITE);
                    }
                }
            }
        });
    }

    // --- Browser ---

    @JavascriptInterface
    public void webSearch(final String query) {
        // Null or empty queries are ignored.
        if (!(context instanceof Activity) || query == null || query.isEmpty()) return;
        final Activity activity = (Activity) context;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.google.com/search?q=" + Uri.encode(query)));
                    // A failure, such as no app able to handle the intent, is swallowed.
                    activity.startActivity(intent);
                } catch (Exception ignored) {}
            }
        });
    }

    /** Opens an in-app secondary WebView (not another browser app). */
    @JavascriptInterface
    public void openWebView(final String url) {
        // Posted to the UI thread; the url is passed on as given, with no scheme check here.
        if (!(context instanceof MainActivity) || url == null || url.isEmpty()) return;
        final MainActivity activity = (MainActivity) context;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                activity.openSecondaryWebView(url);
            }
        });
    }

    /** Opens a URL with the system VIEW intent. */
    @JavascriptInterface
    public void openExternal(final String url) {
        if (!(context instanceof Activity) || url == null || url.isEmpty()) return;
        final Activity activity = (Activity) context;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    // The url is parsed as given and handed to the system. A failure, such as no
                    // app able to handle it, is swallowed.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception ignored) {}
            }
        });
    }

    @JavascriptInterface
    public void exportAndShareWithMargins(String title, String content,
            final String htmlContent, final String format,
            final int marginTop, final int marginBottom,
            final int marginLeft, final int marginRight,
            final int textSize, final int lineHeight) {
        if (!(context instanceof MainActivity)) return;
        if ("pdf".equals(format)) {
            final MainActivity activity = (MainActivity) context;
            activity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    // Margins are passed in top, right, bottom, left order, unlike this method's
                    // top, bottom, left, right parameters, so the argument order must be kept in
                    // step with printNoteAsPdf.
                    activity.printNoteAsPdf(title, htmlContent == null ? "" : htmlContent,
                            marginTop, marginRight, marginBottom, marginLeft, textSize, lineHeight);
                }
            });
        } else {
            // Non-PDF formats ignore margins, text size and line height and go to exportAndShare,
            // which writes plain text for every format except pdf.
            exportAndShare(title, content, htmlContent, format);
        }
    }

    // --- Export ---

    @JavascriptInterface
    public void exportAndShare(final String title, final String plainText,
            final String htmlContent, final String format) {
        if (!(context instanceof MainActivity)) return;
        final MainActivity activity = (MainActivity) context;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // PDF here uses the shorter printNoteAsPdf overload, without margins.
                    if ("pdf".equals(format)) {
                        activity.printNoteAsPdf(title, htmlContent != null ? htmlContent : "");
                        return;
                    }

                    // A null or blank title falls back to note; surrounding spaces are trimmed.
                    String safeName = (title != null && !title.trim().isEmpty())
                            ? title.trim() : "note";
                    // Keep Unicode letters, digits, underscore, hyphen and space.
                    safeName = safeName.replaceAll("[^\\p{L}\\p{N}_\\- ]", "_");

                    File exportDir = new File(activity.getFilesDir(), "exports");
                    if (!exportDir.exists()) exportDir.mkdirs();

                    // The same title always maps to the same file, and the stream truncates any
                    // earlier export of that name.
                    File outFile = new File(exportDir, safeName + ".txt");
                    try (FileOutputStream fos = new FileOutputStream(outFile)) {
                        // Written as UTF-8; null text produces an empty file.
                        fos.write((plainText != null ? plainText : "").getBytes("UTF-8"));
                    }
                    shareExportedFile(activity, outFile, "text/plain");
                } catch (Exception e) {
                    // Any failure shows a toast in the editor when the page defines showAppToast.
                    // The typeof check keeps the script from throwing when it does not.
                    WebView wv = activity.getEditorWebView();
                    if (wv != null) wv.evaluateJavascript("if (typeof showAppToast === 'function') showAppToast('خطا در ارسال یادداشت', null, 1800);", null);
                }
            }
        });
    }

    private void shareExportedFile(Activity activity, File file, String mimeType) {
        // The file must lie where SimpleFileProvider can serve it; both callers place it under
        // files/exports.
        Uri uri = SimpleFileProvider.uriForFile(file);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Grants the receiving app read access to the content uri, so it can open the file without
        // storage permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Wrapped in a chooser, so the user picks a target app each time.
        activity.startActivity(Intent.createChooser(intent, "ارسال یادداشت"));
    }

    // --- Image fetch ---

    @JavascriptInterface
    public void fetchImageAsync(final String urlStr, final String callbackId) {
        // Each call starts its own thread for the download, so the bridge call returns at once.
        new Thread(new Runnable() {
            @Override public void run() {
                String dataUri = downloadImageDataUri(urlStr);
                // JSONObject.quote turns both values into valid JS string literals, so quotes in
                // the callback id or data uri cannot break the script. A failed download passes
                // "".
                final String js = "if(window.__imgFetchDone)window.__imgFetchDone("
                        + JSONObject.quote(callbackId) + ","
                        + JSONObject.quote(dataUri) + ");";
                // Without a MainActivity, the result is dropped after downloading.
                if (!(context instanceof MainActivity)) return;
                final MainActivity activity = (MainActivity) context;
                activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // evaluateJavascript has to run on the UI thread, hence the second hop.
                        WebView wv = activity.getEditorWebView();
                        if (wv != null) wv.evaluateJavascript(js, null);
                    }
                });
            }
        }).start();
    }

    /**
     * A 4 MiB cap (4194304 bytes) on downloaded bytes; base64 then grows the payload to about 5.6
     * million characters.
     */
    private static final int MAX_CLIP_IMAGE_BYTES = 4 * 1024 * 1024;

    private static String downloadImageDataUri(String urlStr) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            String scheme = url.getProtocol();
            // Only http and https are fetched; other schemes return "" before any connection is
            // opened.
            if (!"http".equals(scheme) && !"https".equals(scheme)) return "";

            conn = (HttpURLConnection) url.openConnection();
            // 10 seconds to connect and 15 seconds per read stall. A timeout throws and is turned
            // into "".
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            // HttpURLConnection follows redirects only within the same protocol, never between
            // http and https.
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Android) NotepadApp");

            int code = conn.getResponseCode();
            // Any non-2xx status yields "": for example, 404 / 100 = 4.
            if (code / 100 != 2) return "";

            String contentType = conn.getContentType();
            String mime = contentType == null ? "" :
                    contentType.split(";")[0].trim().toLowerCase();
            if (!mime.startsWith("image/")) return "";

            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            long total = 0;
            while ((n = in.read(buf)) != -1) {
                total += n;
                // Checked before writing, so a response even one byte over the cap is rejected and
                // nothing partial is returned.
                if (total > MAX_CLIP_IMAGE_BYTES) {
                    in.close();
                    return "";
                }
                out.write(buf, 0, n);
            }
            in.close();
            // NO_WRAP keeps the base64 on one line, since a data uri must not contain line breaks.
            String b64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
            return "data:" + mime + ";base64," + b64;
        } catch (Exception e) {
            return "";
        } finally {
            // Disconnect runs on every path, including the early returns.
            if (conn != null) conn.disconnect();
        }
    }
}
