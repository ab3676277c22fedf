package com.dorterix.notepad.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

/**
 * Opens a system picker at the folder the user last picked from.
 */
public final class LastFolder {

    private static final String PREFS = "last_folders";
    private static final String EXTRA_INITIAL_URI = "android.provider.extra.INITIAL_URI";

    private LastFolder() {
    }

    /**
     * Remembers the directory that 'picked' lives in.
     */
    public static void remember(Context context, String key, Uri picked) {
        if (picked == null) {
            return;
        }
        // Picks from other providers, or from URIs that are not documents, yield null here.
        Uri folder = parentOf(picked);
        if (folder == null) {
            // No parent could be worked out, so remember the URI itself.
            folder = picked;
        }
        // Each caller key keeps its own folder, and a newer pick overwrites the older one.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(key, folder.toString())
                .apply();
    }

    /**
     * Points 'intent' at the folder last used under 'key', if there is one.
     */
    public static void applyInitial(Context context, String key, Intent intent) {
        // The initial-location extra is only honoured from API 26, so below that the intent is
        // left as is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        try {
            String stored = context
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(key, null);
            if (stored != null) {
                intent.putExtra(EXTRA_INITIAL_URI, Uri.parse(stored));
            }
        } catch (Exception ignored) {
            // On failure the intent is left unchanged.
        }
    }

    /**
     * The containing folder of an external-storage document URI, or
     * {@code null} when it cannot be worked out. A document directly at a
     * volume root yields that root.
     */
    static Uri parentOf(Uri picked) {
        try {
            String authority = picked.getAuthority();
            String documentId = DocumentsContract.getDocumentId(picked);
            if (!"com.android.externalstorage.documents".equals(authority) || documentId == null) {
                return null;
            }
            int separator = documentId.lastIndexOf('/');
            // "primary:Docs/a.txt" gives "primary:Docs". "primary:a.txt" has no '/', so it gives
            // the volume root "primary:".
            String parentId = separator >= 0
                    ? documentId.substring(0, separator)
                    : documentId.substring(0, documentId.indexOf(':') + 1);
            return DocumentsContract.buildDocumentUri(authority, parentId);
        } catch (Exception ignored) {
            return null;
        }
    }
}
