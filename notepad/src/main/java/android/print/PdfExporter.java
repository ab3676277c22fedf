package android.print;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.File;

/**
 * Tiny bridge that drives a {@link PrintDocumentAdapter} into writing a PDF
 * to an arbitrary {@link File}.
 *
 * The class lives in the {@code android.print} package so that it can
 * subclass the adapter's layout and write result callbacks.
 *
 * API surface is intentionally tiny:
 *   export(adapter, attrs, outFile, cb)
 * — and one callback interface with success/failure callbacks.
 *
 * Completion is reported through the adapter's own onLayout / onWrite
 * callback chain.
 */
public class PdfExporter {

    /**
     * Each result callback calls onFinish before it reports here, so the adapter is already
     * finished when either method runs.
     */
    public interface Callback {
        void onFailure(String message);
        void onSuccess();
    }

    /**
     * Run the given adapter against {@code outFile}. The adapter is
     * driven through onLayout({@link PrintAttributes}, attrs) then
     * onWrite(ranges, fd, cancellationSignal, writeCallback).
     */
    public static void export(final PrintDocumentAdapter adapter,
                              final PrintAttributes attrs,
                              final File outFile,
                              final Callback cb) {
        try {
            adapter.onStart();

            CancellationSignal cancel = new CancellationSignal();
            // Passed as the old attributes, so the adapter sees attrs as a change from its
            // previous layout.
            PrintAttributes oldAttrs = new PrintAttributes.Builder().build();
            adapter.onLayout(oldAttrs, attrs, cancel, new PrintDocumentAdapter.LayoutResultCallback() {
                @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                    // Writing starts only once layout reports finished; info and changed are not
                    // used.
                    writeDocument(adapter, outFile, cb);
                }
                @Override public void onLayoutFailed(CharSequence error) {
                    finish(adapter);
                    cb.onFailure("layout failed: " + error);
                }
                @Override public void onLayoutCancelled() {
                    finish(adapter);
                    cb.onFailure("layout cancelled");
                }
            }, new Bundle());
        } catch (Throwable t) {
            // Catches only exceptions thrown during onStart or onLayout; results reported later
            // arrive through the callbacks above.
            finish(adapter);
            cb.onFailure("export error: " + t);
        }
    }

    private static void writeDocument(final PrintDocumentAdapter adapter,
                                      final File outFile,
                                      final Callback cb) {
        ParcelFileDescriptor fd;
        try {
            // MODE_TRUNCATE drops any earlier contents, so a shorter PDF leaves no old bytes after
            // its end.
            fd = ParcelFileDescriptor.open(outFile,
                ParcelFileDescriptor.MODE_READ_WRITE
                    | ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_TRUNCATE);
        } catch (Throwable t) {
            // onStart has already run, so onFinish is still owed to the adapter.
            finish(adapter);
            cb.onFailure("open file failed: " + t);
            return;
        }

        CancellationSignal cancel = new CancellationSignal();
        try {
            adapter.onWrite(new PageRange[] { PageRange.ALL_PAGES },
                fd, cancel, new PrintDocumentAdapter.WriteResultCallback() {
                    @Override public void onWriteFinished(PageRange[] pages) {
                        // The descriptor is closed before the outcome is reported.
                        closeQuietly(fd);
                        finish(adapter);
                        cb.onSuccess();
                    }
                    @Override public void onWriteFailed(CharSequence error) {
                        closeQuietly(fd);
                        finish(adapter);
                        cb.onFailure("write failed: " + error);
                    }
                    @Override public void onWriteCancelled() {
                        closeQuietly(fd);
                        finish(adapter);
                        cb.onFailure("write cancelled");
                    }
                });
        } catch (Throwable t) {
            closeQuietly(fd);
            finish(adapter);
            cb.onFailure("write error: " + t);
        }
    }

    private static void closeQuietly(ParcelFileDescriptor fd) {
        // Errors are ignored so that cleanup never replaces the original outcome and the callback
        // still runs.
        try { fd.close(); } catch (Throwable ignored) {}
    }

    private static void finish(PrintDocumentAdapter adapter) {
        try { adapter.onFinish(); } catch (Throwable ignored) {}
    }
}
