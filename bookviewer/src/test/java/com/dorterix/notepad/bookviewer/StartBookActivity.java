/*
 * Starts BookActivity under Robolectric and prints the URL its first content child loaded and the
 * object registered as "Bridge". It asserts nothing, so it fails only if setup throws or that
 * child is not a WebView.
 */
package com.dorterix.notepad.bookviewer;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts BookActivity under Robolectric and prints what came up (README: start the book viewer). */
@RunWith(RobolectricTestRunner.class)
public class StartBookActivity {

    @Test
    public void start() {
        BookActivity activity = Robolectric.buildActivity(BookActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        WebView book = (WebView) content.getChildAt(0);
        System.out.println("BookActivity started");
        System.out.println("  loaded URL: " + shadowOf(book).getLastLoadedUrl());
        System.out.println("  Bridge interface: " + shadowOf(book).getJavascriptInterface("Bridge"));
    }
}
