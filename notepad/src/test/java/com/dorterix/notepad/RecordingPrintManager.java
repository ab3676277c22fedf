/*
 * Replaces PrintManager.print so that the name of each job is added to a static list and no print
 * job is actually started.
 */
package com.dorterix.notepad;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The system print service, keeping the names of the jobs handed to it. */
@Implements(PrintManager.class)
public class RecordingPrintManager {
    public static final List<String> jobs = new CopyOnWriteArrayList<>();

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        jobs.add(name);
        // Callers receive null instead of a PrintJob.
        return null;
    }
}
