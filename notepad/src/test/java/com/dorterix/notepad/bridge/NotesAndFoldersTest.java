/*
 * Exercises the folder and note calls of the JS bridge the way the page uses them. Ids come back
 * as longs, parent folders go in as strings with "null" meaning the top level, and list calls
 * return JSON text. Each test builds a small tree, changes it step by step, and reads it back to
 * check order, locks, colours, pins, favourites, copies and deletes.
 */
package com.dorterix.notepad.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dorterix.notepad.AppTestBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class NotesAndFoldersTest extends AppTestBase {

    @Test
    public void foldersNestLockColourPinRenameAndDelete() throws Exception {
        // The string "null" puts the folder at the top level; later calls pass the ids back with
        // String.valueOf.
        long work = bridge.createFolder("Work", "null");
        long inside = bridge.createFolder("Inside", String.valueOf(work));
        long archive = bridge.createFolder("Archive", "null");
        bridge.setFolderPinned(archive, true);
        bridge.setFolderColor(work, "#ff0000");
        bridge.setFolderPassword(work, "pw");

        JSONArray top = new JSONArray(bridge.getFolders("null"));
        // Inside is nested under Work, so only Work and Archive are at the top level; Archive
        // comes first because it is pinned, although it was created after Work.
        assertEquals(2, top.length());
        assertEquals("Archive", top.getJSONObject(0).getString("name"));
        assertTrue(top.getJSONObject(0).getBoolean("pinned"));
        JSONObject w = top.getJSONObject(1);
        assertTrue(w.getBoolean("locked"));
        assertEquals("#ff0000", w.getString("color"));
        assertEquals("Inside", new JSONArray(bridge.getFolders(String.valueOf(work))).getJSONObject(0).getString("name"));

        assertTrue(bridge.isFolderLocked(work));
        assertTrue(bridge.checkFolderPassword(work, "pw"));
        assertFalse(bridge.checkFolderPassword(work, "wrong"));
        // An empty password removes the lock, after which any password passes the check.
        bridge.setFolderPassword(work, "");
        assertFalse(bridge.isFolderLocked(work));
        assertTrue(bridge.checkFolderPassword(work, "anything"));

        bridge.renameFolder(inside, "Renamed");
        long note = bridge.createNote("n", "c", String.valueOf(inside));
        // The path lists folder names from the top down to the note's folder, as a JSON array.
        assertEquals("[\"Work\",\"Renamed\"]", bridge.getNoteFolderPath(note));
        bridge.deleteFolder(archive);
        JSONArray flat = new JSONArray(bridge.getAllFoldersFlat());
        // Deleting Archive leaves two folders; in the flat list Renamed comes first with Work's id
        // as parentId, and Work's parentId is JSON null.
        assertEquals(2, flat.length());
        assertEquals("Renamed", flat.getJSONObject(0).getString("name"));
        assertEquals(work, flat.getJSONObject(0).getLong("parentId"));
        assertEquals(JSONObject.NULL, flat.getJSONObject(1).get("parentId"));
    }

    @Test
    public void notesAreWrittenListedMovedCopiedAndDeleted() throws Exception {
        long folder = bridge.createFolder("F", "null");
        long a = bridge.createNote("Alpha", "<p>hello</p>", "null");
        long b = bridge.createNote("Beta", "<p>needle</p>", String.valueOf(folder));
        assertEquals("Alpha", new JSONArray(bridge.getNotes("null")).getJSONObject(0).getString("title"));
        assertEquals(b, new JSONArray(bridge.getNotes(String.valueOf(folder))).getJSONObject(0).getLong("id"));

        // updateNote keeps the title given with it; getNoteContent returns both title and content.
        assertTrue(bridge.updateNote(a, "Alpha", "<p>changed</p>"));
        JSONObject read = new JSONObject(bridge.getNoteContent(a));
        assertEquals("<p>changed</p>", read.getString("content"));
        assertEquals("Alpha", read.getString("title"));

        bridge.renameNote(a, "Gamma");
        bridge.moveNote(a, String.valueOf(folder));
        assertEquals(folder, bridge.getNoteFolderId(a));
        // Moving Alpha into the folder leaves the top-level list empty.
        assertEquals(0, new JSONArray(bridge.getNotes("null")).length());

        bridge.setNotePinned(b, true);
        bridge.setNoteColor(b, "#00ff00");
        JSONObject first = new JSONArray(bridge.getNotes(String.valueOf(folder))).getJSONObject(0);
        // The pinned note leads the folder list, ahead of the note moved in before it.
        assertEquals(b, first.getLong("id"));
        assertTrue(first.getBoolean("pinned"));
        assertEquals("#00ff00", first.getString("color"));

        assertTrue(bridge.setNotePassword(b, "pw"));
        assertTrue(bridge.isNoteLocked(b));
        assertTrue(bridge.checkNotePassword(b, "pw"));
        assertFalse(bridge.checkNotePassword(b, "no"));
        // The copy goes to the top level with the same content, and it is not locked even though
        // the source is.
        long copy = bridge.copyNote(b, "null");
        assertNotEquals(b, copy);
        assertFalse(bridge.isNoteLocked(copy));
        assertEquals("<p>needle</p>", new JSONObject(bridge.getNoteContent(copy)).getString("content"));
        assertTrue(bridge.setNotePassword(b, ""));
        assertFalse(bridge.isNoteLocked(b));

        // Search matches the partial title "Gamm", and "needle" matches both Beta and its copy
        // through their content.
        assertEquals(a, new JSONArray(bridge.searchNotes("Gamm")).getJSONObject(0).getLong("id"));
        assertEquals(2, new JSONArray(bridge.searchNotes("needle")).length());

        bridge.setNoteFavorite(copy, true);
        JSONArray favourites = new JSONArray(bridge.getFavoriteNotes());
        assertEquals(1, favourites.length());
        assertEquals(copy, favourites.getJSONObject(0).getLong("id"));

        bridge.deleteNote(copy);
        // A deleted note's content comes back as an empty JSON object.
        assertEquals("{}", bridge.getNoteContent(copy));
    }
}
