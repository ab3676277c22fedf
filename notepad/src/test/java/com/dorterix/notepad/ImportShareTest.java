/*
 * Tests files moving between the app and the device through intents. A text file picker delivers a
 * data URL to the page. Files sent with VIEW or SEND become notes opened in the editor. The page's
 * own file chooser receives the picked image. Text can be saved to a picked document. An export or
 * the app's own APK is shared as a content URI that can only be read. Incoming files are offered
 * from files/exports through SimpleFileProvider. Picker answers are delivered with receiveResult
 * on the shadow activity.
 */
package com.dorterix.notepad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.dorterix.notepad.provider.SimpleFileProvider;

import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

public class ImportShareTest extends AppTestBase {

    /** A file offered through the app's own provider, as a file manager would offer it. */
    private Uri offer(String name, String text) throws Exception {
        // files/exports is the directory the app's export URIs point into, as the Notepad.apk test
        // below shows.
        File dir = new File(activity.getFilesDir(), "exports");
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return SimpleFileProvider.uriForFile(f);
    }

    @Test
    public void pickedTextFileReachesThePage() throws Exception {
        // Robolectric's MimeTypeMap starts with no mappings; without this, .txt would have no
        // text/plain type to report.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        bridge.openTextFilePicker();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The chooser wraps the real picker intent in EXTRA_INTENT, so the requested type is read
        // from the inner intent.
        assertEquals("text/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(offer("notes.txt", "hi")));
        // The page gets a base64 data URL, the file name and the MIME type as JSON-quoted strings,
        // with every "/" escaped as "\/".
        assertEquals("window.onNativeTextFilePicked && window.onNativeTextFilePicked(\"data:text\\/plain;base64,"
                + Base64.getEncoder().encodeToString("hi".getBytes()) + "\",\"notes.txt\",\"text\\/plain\");",
                awaitScript("onNativeTextFilePicked("));

        bridge.openTextFilePicker();
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A .png file that has no text mapping is answered with a toast, not passed to the page.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(offer("photo.png", "x")));
        awaitScript("showAppToast(");
    }

    @Test
    public void filesOpenedWithTheAppBecomeNotes() throws Exception {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, offer("todo.txt", "a <b> c")));
        String open = awaitScript(",\"todo\");");
        // The note id is the first number passed to openNoteInEditor in the script.
        long id = Long.parseLong(open.replaceAll("(?s).*openNoteInEditor\\((\\d+),.*", "$1"));
        // Plain text is HTML-escaped and placed inside a pre element, so "<b>" becomes
        // "&lt;b&gt;".
        assertTrue(new JSONObject(bridge.getNoteContent(id)).getString("content").contains("a &lt;b&gt; c</pre>"));

        // The SEND intent carries the file as its data URI, and HTML content is stored as it is.
        controller.newIntent(new Intent(Intent.ACTION_SEND).setData(offer("page.html", "<h1>Hi</h1>")));
        open = awaitScript(",\"page\");");
        id = Long.parseLong(open.replaceAll("(?s).*openNoteInEditor\\((\\d+),.*", "$1"));
        assertEquals("<h1>Hi</h1>", new JSONObject(bridge.getNoteContent(id)).getString("content"));
    }

    @Test
    public void pageFileChooserGetsThePickedImage() throws Exception {
        // A one-element array lets the lambda store the callback's value where the test can read
        // it.
        Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> got[0] = uris;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{".png", ".jpg"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
        assertTrue(web.getWebChromeClient().onShowFileChooser(activity.getEditorWebView(), callback, params));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Uri image = Uri.parse("content://media.test/images/1");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        // The page callback receives exactly the picked URI, in a one-element array.
        assertArrayEquals(new Uri[]{image}, got[0]);
    }

    @Test
    public void saveAsTextWritesThePickedDocument() {
        bridge.saveTextFileToDevice("memo", "the content");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The suggested document name is the given title with ".txt" added.
        assertEquals("memo.txt", picker.getStringExtra(Intent.EXTRA_TITLE));
        Uri target = Uri.parse("content://saf.test/document/memo.txt");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(target, out);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(target));
        assertEquals("the content", out.toString());
    }

    @Test
    public void exportSharesAReadOnlyContentUri() throws Exception {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        bridge.exportAndShare("My note", "hello there", "", "txt");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI names the file by its display name, with the space encoded as %20.
        assertEquals("content://com.dorterix.notepad.fileprovider/My%20note.txt", uri.toString());

        ContentResolver resolver = activity.getContentResolver();
        Cursor c = resolver.query(uri, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("My note.txt", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        // 11 is the byte length of "hello there" in UTF-8.
        assertEquals(11, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        c.close();
        assertEquals("text/plain", resolver.getType(uri));
        try (InputStream in = resolver.openInputStream(uri)) {
            assertEquals("hello there", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Even when opened with mode "rw", the descriptor must refuse a write. Reaching fail means
        // the shared file could be written.
        try (ParcelFileDescriptor fd = resolver.openFileDescriptor(uri, "rw");
             FileOutputStream out = new FileOutputStream(fd.getFileDescriptor())) {
            out.write(1);
            fail("the provider gave a writable file");
        } catch (IOException expected) {
        }
        try {
            // The provider only serves files; insert must throw UnsupportedOperationException.
            resolver.insert(uri, null);
            fail("insert was accepted");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void ownApkIsCopiedAndShared() throws Exception {
        bridge.shareOwnApk();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/vnd.android.package-archive", send.getType());
        assertEquals("content://com.dorterix.notepad.fileprovider/Notepad.apk",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // The shared file is a byte-for-byte copy of the installed APK at sourceDir, written to
        // exports/Notepad.apk.
        assertArrayEquals(Files.readAllBytes(new File(activity.getApplicationInfo().sourceDir).toPath()),
                Files.readAllBytes(new File(activity.getFilesDir(), "exports/Notepad.apk").toPath()));
    }
}
