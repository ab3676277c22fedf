/*
 * Turns an HTML string from the page's JavaScript into either a system print job or a saved PDF.
 * print() hands the request to the main thread, where startRender loads the HTML into an
 * off-screen WebView sized from the page's millimetre dimensions. Once the page settles, that
 * WebView's print adapter goes either to PdfExporter, which writes a temporary PDF in the cache
 * directory, or to PrintManager. The save path then opens the system create-document picker, and
 * the host Activity must pass the result to handleActivityResult, which copies the PDF to the
 * chosen Uri. printWebView and pendingPdf are shared state used on the main thread, and outcomes
 * are reported back to the page through notifyJs.
 */
package com.dorterix.notepad.print;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.print.PdfExporter;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * پل چاپ با انتخاب صریح دو گزینهٔ «چاپ» یا «ذخیره».
 *
 * - راهِ ذخیره: خروجی را مستقیماً در کش اپ با PdfExporter
 *   تولید و سپس Intent ساختن-سند سیستم را برای «کجا ذخیره شود» باز می‌کنیم
 *   (فایل منیجر اندروید). بعد از انتخاب مسیر، بایت‌ها copy می‌شوند و
 *   پنجرهٔ چاپ هرگز باز نمی‌شود.
 * - راهِ چاپ: PrintDocumentAdapter سیستم از طریق PrintManager.
 */
public class PrintBridge {

    private static final String TAG = "PrintBridge";
    /**
     * Mils are thousandths of an inch; with 25.4 mm to the inch, one millimetre is 1000 / 25.4 ≈
     * 39.37008 mils.
     */
    private static final float MM_TO_MILS = 39.37008F;
    /**
     * Request code that handleActivityResult uses to pick out the save-location result from the
     * Activity's other results.
     */
    private static final int REQ_SAVE_PDF = 4711;

    private final Activity activity;
    private final WebView mainWebView;
    /**
     * Handler on the main looper; WebView work and JavaScript callbacks are posted through it
     * because the bridge methods can be called from other threads.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Off-screen WebView of the current job; after a system print it stays alive until the next
     * startRender replaces it, and after an export it is destroyed.
     */
    private WebView printWebView;
    private File pendingPdf;  // فایل موقت PDF تا کاربر مسیر ذخیره را انتخاب کند

    public PrintBridge(Activity activity, WebView mainWebView) {
        this.activity = activity;
        this.mainWebView = mainWebView;
    }

    /**
     * Called from page JavaScript; JavascriptInterface methods run on a WebView background thread,
     * so rendering is posted to the main thread and true only means the request was queued. Any
     * action other than "save", including null, selects the print path. Empty or null HTML, or a
     * width or height of zero or less, returns false without doing anything.
     */
    @JavascriptInterface
    public boolean print(String html, String jobName, double widthMm, double heightMm, String action) {
        Log.d(TAG, "print() size=" + widthMm + "x" + heightMm + " action=" + action);
        if (html == null || html.isEmpty() || widthMm <= 0 || heightMm <= 0) return false;
        final boolean save = "save".equals(action);
        try {
            ui.post(new Runnable() {
                @Override public void run() { startRender(html, jobName, widthMm, heightMm, save); }
            });
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "post failed", e);
            return false;
        }
    }

    private void startRender(String html, String jobName, double widthMm, double heightMm, final boolean save) {
        try {
            // Each call builds a fresh off-screen WebView and destroys the previous one.
            destroyPrintWebView();

            // A null or blank job name becomes "Note"; otherwise surrounding whitespace is
            // trimmed.
            final String name = (jobName == null || jobName.trim().isEmpty()) ? "Note" : jobName.trim();

            printWebView = new WebView(activity);
            WebSettings s = printWebView.getSettings();
            s.setJavaScriptEnabled(true);
            s.setLoadWithOverviewMode(true);
            s.setUseWideViewPort(true);
            s.setDomStorageEnabled(true);

            // measure/layout WebView تا سند چاپ درست ساخته شود
            final int widthPx = 1024;
            // The height keeps the page's aspect ratio at a fixed 1024 px width and is clamped to
            // 400..2400 px; for 210 × 297 mm it is 1024 × 297 / 210 ≈ 1448 px, while 100 × 20 mm
            // gives 204 px and is raised to 400.
            int heightPx = (int) (widthPx * (heightMm / widthMm));
            if (heightPx < 400) heightPx = 400;
            if (heightPx > 2400) heightPx = 2400;
            printWebView.measure(
                    View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(heightPx, View.MeasureSpec.EXACTLY));
            printWebView.layout(0, 0, widthPx, heightPx);

            // Captured so the delayed callback can tell whether this job is still the current one.
            final WebView job = printWebView;
            printWebView.setWebViewClient(new WebViewClient() {
                // onPageFinished can arrive more than once for one load; the flag lets only the
                // first one schedule the export or print.
                private boolean done = false;
                @Override
                public void onPageFinished(WebView view, String url) {
                    if (done) return;
                    done = true;
                    ui.postDelayed(new Runnable() {
                        @Override public void run() {
                            // Skips the job if its print WebView was dropped or replaced by a
                            // newer job during the 600 ms wait.
                            if (printWebView != job) return;
                            if (save) exportAndAskLocation(name, widthMm, heightMm);
                            else launchSystemPrint(name, widthMm, heightMm);
                        }
                    }, 600);
                }
            });

            // Loading starts the chain: onPageFinished, then the delayed runnable, then export or
            // system print.
            printWebView.loadDataWithBaseURL("about:blank", html, "text/html; charset=UTF-8", "UTF-8", null);
        } catch (Throwable e) {
            Log.e(TAG, "startRender failed", e);
            // Setup failures are reported to the page as status error with reason render.
            notifyJs("error", "render");
        }
    }

    /** مسیر ذخیرهٔ مستقیم: PdfExporter در کش اپ → پرسیدن مسیر ذخیره از کاربر */
    private void exportAndAskLocation(final String name, double widthMm, double heightMm) {
        // Timestamped file in the cache directory; it is deleted on export failure, on picker
        // failure, on cancel, or after the copy.
        final File out = new File(activity.getCacheDir(), "export_" + System.currentTimeMillis() + ".pdf");
        try {
            PrintDocumentAdapter adapter = printWebView.createPrintDocumentAdapter(name);

            // Both callbacks are forwarded to the main thread before the WebView is destroyed or
            // the picker opened. On success the PDF is already on disk, so the WebView is no
            // longer needed; on failure the partial file is removed and the message goes to the
            // page.
            PdfExporter.Callback cb = new PdfExporter.Callback() {
                @Override public void onSuccess() {
                    ui.post(new Runnable() { @Override public void run() {
                        destroyPrintWebView();
                        askUserWhereToSave(out, name);
                    }});
                }
                @Override public void onFailure(final String message) {
                    Log.e(TAG, "PdfExporter failed: " + message);
                    ui.post(new Runnable() { @Override public void run() {
                        out.delete();
                        destroyPrintWebView();
                        notifyJs("error", message);
                    }});
                }
            };

            // If export throws at once, the page is told fallback with the exception text and the
            // job goes to the system print dialog instead, which can still use printWebView
            // because it has not been destroyed on this path.
            PdfExporter.export(adapter, buildAttributes(widthMm, heightMm), out, cb);
        } catch (Throwable e) {
            Log.e(TAG, "direct export failed", e);
            out.delete();
            notifyJs("fallback", String.valueOf(e));
            launchSystemPrint(name, widthMm, heightMm);
        }
    }

    /** فایل منیجر سیستم را باز می‌کند تا کاربر مسیر ذخیره را انتخاب کند (بدون پنجرهٔ پرینت). */
    private void askUserWhereToSave(File pdf, String name) {
        // The temporary file is held here until handleActivityResult claims it.
        pendingPdf = pdf;
        // Characters not allowed in common file systems become underscores and .pdf is added
        // unless already present in any case, so "Notes: a/b" becomes "Notes_ a_b.pdf" while
        // "Plan.PDF" stays as is.
        String safe = name.replaceAll("[\\\\/:*?\"<>|]", "_");
        if (!safe.toLowerCase().endsWith(".pdf")) safe = safe + ".pdf";
        try {
            Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("application/pdf");
            i.putExtra(Intent.EXTRA_TITLE, safe);
            activity.startActivityForResult(i, REQ_SAVE_PDF);
        } catch (Throwable e) {
            Log.e(TAG, "cannot open file picker", e);
            pdf.delete();
            pendingPdf = null;
            notifyJs("error", "picker");
        }
    }

    /** نتیجهٔ انتخاب مسیر ذخیره را پردازش و PDF موقت را در مقصد کپی می‌کند. */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Must be called from the host Activity's onActivityResult. pendingPdf is cleared before
        // anything else, so a second result for the same request finds nothing to copy.
        if (requestCode != REQ_SAVE_PDF) return;
        final File src = pendingPdf;
        pendingPdf = null;
        if (src == null) return;

        // A cancelled picker or a result with no Uri deletes the temporary PDF and reports
        // cancelled.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            src.delete();
            notifyJs("cancelled", "");
            return;
        }

        final Uri dest = data.getData();
        // The copy runs on a new thread to keep file I/O off the main thread; its outcome is
        // posted back for notifyJs.
        new Thread(new Runnable() {
            @Override public void run() {
                boolean ok = false;
                try (InputStream in = new FileInputStream(src);
                     OutputStream out = activity.getContentResolver().openOutputStream(dest, "w")) {
                    // ContentResolver.openOutputStream can return null, which is counted as a copy
                    // failure.
                    if (out == null) throw new IOException("null stream");
                    byte[] buf = new byte[16 * 1024];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    out.flush(); out.close(); in.close();
                    ok = true;
                } catch (Throwable e) {
                    Log.e(TAG, "copy failed", e);
                }
                // The cache copy is deleted whether or not the copy succeeded.
                src.delete();
                final boolean success = ok;
                ui.post(new Runnable() { @Override public void run() {
                    notifyJs(success ? "saved" : "error", success ? "" : "copy");
                }});
            }
        }).start();
    }

    /** مسیر چاپ: PrintManager سیستم */
    private void launchSystemPrint(String name, double widthMm, double heightMm) {
        // Nothing is shown when the Activity is going away or the print WebView was already
        // destroyed.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (printWebView == null) return;
        PrintManager pm = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        if (pm == null) { notifyJs("error", "no print service"); return; }

        try {
            PrintDocumentAdapter adapter = printWebView.createPrintDocumentAdapter(name);
            PrintAttributes attrs = buildAttributes(widthMm, heightMm);
            pm.print(name, adapter, attrs);
            return;
        } catch (Throwable e1) {
            Log.e(TAG, "print attempt 1 failed", e1);
        }
        // Runs only when the first attempt threw: a fresh adapter is created and only ISO A4 is
        // requested, without the custom size, resolution, margins or colour mode.
        try {
            PrintDocumentAdapter adapter = printWebView.createPrintDocumentAdapter(name);
            PrintAttributes fallback = new PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4).build();
            pm.print(name, adapter, fallback);
        } catch (Throwable e2) {
            Log.e(TAG, "print attempt 2 failed", e2);
            notifyJs("error", "print");
        }
    }

    /**
     * Matches the page to a standard media size within 40 mils on both sides, ignoring
     * orientation, or else builds a custom size; orientation follows the longer side. For 210 ×
     * 297 mm, shortSide = round(8267.7) = 8268 and longSide = round(11692.9) = 11693, within
     * tolerance of ISO A4; 80 × 200 mm gives 3150 × 7874 mils, matches nothing, and becomes
     * custom_80x200.
     */
    private PrintAttributes buildAttributes(double widthMm, double heightMm) {
        // Square pages count as portrait.
        boolean landscape = widthMm > heightMm;
        int shortSide = Math.round((float) Math.min(widthMm, heightMm) * MM_TO_MILS);
        int longSide = Math.round((float) Math.max(widthMm, heightMm) * MM_TO_MILS);

        // اندازه‌های دارای برچسب شناخته‌شده با اندازه‌های استاندارد مقایسه نمی‌شوند
        PrintAttributes.MediaSize[] candidates = knownSizeLabel(
                Math.round((float) Math.min(widthMm, heightMm)),
                Math.round((float) Math.max(widthMm, heightMm))) != null
                ? new PrintAttributes.MediaSize[0] : standardSizes();
        // The first candidate within tolerance wins, so the array order decides when two sizes are
        // both close.
        PrintAttributes.MediaSize baseSize = null;
        for (PrintAttributes.MediaSize s : candidates) {
            int sizeShort = Math.min(s.getWidthMils(), s.getHeightMils());
            int sizeLong = Math.max(s.getWidthMils(), s.getHeightMils());
            if (Math.abs(sizeShort - shortSide) <= 40 && Math.abs(sizeLong - longSide) <= 40) {
                baseSize = s; break;
            }
        }
        if (baseSize == null) {
            int portShort = Math.round((float) Math.min(widthMm, heightMm));
            int portLong = Math.round((float) Math.max(widthMm, heightMm));
            baseSize = new PrintAttributes.MediaSize(
                    "custom_" + portShort + "x" + portLong, sizeLabel(portShort, portLong),
                    shortSide, longSide);
        }
        // The base size is stored short side by long side; asLandscape or asPortrait turns it to
        // the page's orientation.
        PrintAttributes.MediaSize ms = landscape ? baseSize.asLandscape() : baseSize.asPortrait();

        // 600 dpi, no minimum margins and colour output are requested for both print and export.
        return new PrintAttributes.Builder()
                .setMediaSize(ms)
                .setResolution(new PrintAttributes.Resolution("pdf", "PDF", 600, 600))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .build();
    }

    /**
     * Returns the known label when there is one, otherwise a custom label with the rounded short
     * and long sides in millimetres.
     */
    private static String sizeLabel(int portShort, int portLong) {
        String known = knownSizeLabel(portShort, portLong);
        if (known != null) return known;
        return "سفارشی " + portShort + " × " + portLong + " mm";
    }

    /**
     * Returns null for every input, so sizeLabel uses the custom label and buildAttributes
     * compares against the standard sizes.
     */
    private static String knownSizeLabel(int a, int b) {
        return null;
    }

    private PrintAttributes.MediaSize[] standardSizes() {
        return new PrintAttributes.MediaSize[]{
                PrintAttributes.MediaSize.ISO_A0, PrintAttributes.MediaSize.ISO_A1,
                PrintAttributes.MediaSize.ISO_A2, PrintAttributes.MediaSize.ISO_A3,
                PrintAttributes.MediaSize.ISO_A4, PrintAttributes.MediaSize.ISO_A5,
                PrintAttributes.MediaSize.ISO_A6, PrintAttributes.MediaSize.ISO_A7,
                PrintAttributes.MediaSize.ISO_B4, PrintAttributes.MediaSize.ISO_B5,
                PrintAttributes.MediaSize.NA_LETTER, PrintAttributes.MediaSize.NA_LEGAL,
                PrintAttributes.MediaSize.NA_TABLOID, PrintAttributes.MediaSize.NA_INDEX_3X5
        };
    }

    /**
     * Posts to the main thread, so it may be called from any thread, and calls
     * window.onNativePdfResult(status, msg) only if the page defines it. Status values used here
     * are error, fallback, cancelled and saved. Backslashes are doubled and single quotes and
     * newlines become spaces before the message is placed between single quotes.
     */
    private void notifyJs(final String status, final String msg) {
        ui.post(new Runnable() { @Override public void run() {
            if (mainWebView == null) return;
            String safeMsg = msg.replace("\\", "\\\\").replace("'", " ")
                    .replace("\n", " ");
            String js = "window.onNativePdfResult && window.onNativePdfResult('" + status + "','" + safeMsg + "');";
            mainWebView.evaluateJavascript(js, null);
        }});
    }

    /**
     * Nulling the field also makes a pending delayed runnable for the old job see a mismatch and
     * stop.
     */
    private void destroyPrintWebView() {
        if (printWebView != null) printWebView.destroy();
        printWebView = null;
    }
}
