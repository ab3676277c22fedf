package com.dorterix.notepad.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

public class SimpleFileProvider extends ContentProvider {

    public static final String AUTHORITY = "com.dorterix.notepad.fileprovider";

    private File exportsDir() {
        return new File(getContext().getFilesDir(), "exports");
    }

    /**
     * Only the file's name goes into the Uri, so the file must lie directly in the exports
     * directory for fileForUri to find it again.
     */
    public static Uri uriForFile(File file) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath(file.getName()).build();
    }

    private File fileForUri(Uri uri) {
        // only the bare file name, so the path cannot leave the exports directory
        String name = new File(uri.getLastPathSegment()).getName();
        return new File(exportsDir(), name);
    }

    @Override
    public boolean onCreate() {
        File d = exportsDir();
        if (!d.exists()) d.mkdirs();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String sel, String[] selArgs, String sort) {
        File f = fileForUri(uri);
        // The projection is ignored; each query returns these two columns in one row, and a
        // missing file reports size 0 because File.length returns 0 for it.
        MatrixCursor c = new MatrixCursor(new String[]{"_display_name", "_size"});
        c.addRow(new Object[]{f.getName(), f.length()});
        return c;
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        String ext = "";
        // The extension is the text after the last dot, so report.tar.pdf gives pdf; when no type
        // is known for it the result is application/octet-stream.
        if (name != null && name.contains(".")) ext = name.substring(name.lastIndexOf('.') + 1);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only provider");
    }

    @Override
    public int delete(Uri uri, String sel, String[] selArgs) {
        return fileForUri(uri).delete() ? 1 : 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String sel, String[] selArgs) {
        throw new UnsupportedOperationException("read-only provider");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = fileForUri(uri);
        // Opened read-only whatever mode the caller asks for.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        ParcelFileDescriptor pfd = openFile(uri, mode);
        // -1 is AssetFileDescriptor.UNKNOWN_LENGTH, so the descriptor covers the file from offset
        // 0 to its end.
        return new AssetFileDescriptor(pfd, 0, -1);
    }
}
