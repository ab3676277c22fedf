package com.dorterix.notepad.data;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * Captures exceptions so they can be reported on a later launch.
 *
 * Keeps TWO stores: a dedicated "last crash" file (written by the global
 * handler) and an append-only "recoverable errors" log for exceptions that
 * were caught but are still worth reporting.
 */
public final class CrashLogger {
    private static final String FILE = "last_crash.txt";
    private static final String ERRORS = "java_errors.txt";
    /**
     * 200 * 1024 = 204800 bytes, compared against the file length in record().
     */
    private static final long ERRORS_MAX = 200 * 1024;

    private CrashLogger() {}

    public static void install(final Context ctx) {
        // The handler lives for the whole process, so it keeps the application context and falls
        // back to ctx only when that is null.
        final Context appCtx = ctx.getApplicationContext() != null
                ? ctx.getApplicationContext() : ctx;
        // Read before replacing so it can be chained below; without it the previously installed
        // handler would never see the crash.
        final Thread.UncaughtExceptionHandler prev =
                Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                try {
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    String report = new Date().toString() + "\nthread: "
                            + t.getName() + "\n" + sw.toString();
                    // Caps characters, not bytes; UTF-8 encoding can still make the file larger
                    // than 60000 bytes.
                    if (report.length() > 60000) report = report.substring(0, 60000);
                    // MODE_PRIVATE truncates the file, so only the most recent crash is kept.
                    FileOutputStream fos = appCtx.openFileOutput(FILE, Context.MODE_PRIVATE);
                    fos.write(report.getBytes("UTF-8"));
                    fos.close();
                } catch (Throwable ignored) {
                }
                // Runs even when writing the report failed, because the catch above swallows
                // everything.
                if (prev != null) prev.uncaughtException(t, e);
            }
        });
    }

    /** Append a recoverable error (stack allowed to be null). Dedups nothing. */
    public static void record(Context ctx, String tag, Throwable t) {
        // Every failure is swallowed, so calling this never throws. A null t writes only the date
        // and tag.
        try {
            StringWriter sw = new StringWriter();
            if (t != null) t.printStackTrace(new PrintWriter(sw));
            String rec = new Date().toString() + "\n" + tag + "\n"
                    + sw.toString() + "\n";
            File f = new File(ctx.getFilesDir(), ERRORS);
            // Stop appending once the log has grown past the size cap
            if (!f.exists() || f.length() <= ERRORS_MAX) {
                // The size check runs before writing, so the file can end up one record past
                // ERRORS_MAX.
                try (FileOutputStream fos = new FileOutputStream(f, true)) {
                    fos.write(rec.getBytes("UTF-8"));
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /** Returns combined contents of both stores and clears them. */
    public static String takePending(Context ctx) {
        // The crash report comes first. A missing or unreadable file contributes "", and a read
        // failure leaves that file in place.
        String a = readAndDelete(new File(ctx.getFilesDir(), FILE));
        String b = readAndDelete(new File(ctx.getFilesDir(), ERRORS));
        return a + b;
    }

    private static String readAndDelete(File f) {
        if (!f.exists()) return "";
        try {
            InputStream is = new FileInputStream(f);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) != -1) bos.write(buf, 0, n);
            is.close();
            f.delete();
            return new String(bos.toByteArray(), "UTF-8");
        } catch (Throwable t) {
            return "";
        }
    }
}
