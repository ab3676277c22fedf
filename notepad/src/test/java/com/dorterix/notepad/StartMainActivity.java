/*
 * Launches MainActivity with the recording WebView shadow and prints its state instead of
 * asserting anything: the loaded URL, the names of the JavaScript interfaces, and the view tree
 * below the content root. print walks the tree depth first, adding two spaces of indent at each
 * level. Views with an id are marked as "@name", and views that are not visible are marked
 * "(hidden)".
 */
package com.dorterix.notepad;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

/** Starts MainActivity under Robolectric and prints what came up (README: start the notepad). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class StartMainActivity {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.webview);
        RecordingWebView shadow = Shadow.extract(web);
        System.out.println("MainActivity started");
        System.out.println("  loaded URL: " + shadow.getLastLoadedUrl());
        System.out.println("  JavaScript interfaces: " + shadow.interfaces.keySet());
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
    }

    private static void print(View view, String indent) {
        // Views without an id print no name; getResourceEntryName gives the bare id name without
        // its package or type.
        String id = view.getId() == View.NO_ID ? "" : " @" + view.getResources().getResourceEntryName(view.getId());
        System.out.println(indent + view.getClass().getSimpleName() + id
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
