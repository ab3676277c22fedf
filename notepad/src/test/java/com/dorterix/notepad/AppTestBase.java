/*
 * Before each test, clears the shared page record, grants the notification permission, fully
 * starts MainActivity, and picks up the editor WebView's recording shadow and the object
 * registered under "AndroidBridge". Subclasses call the bridge directly, then use await or
 * awaitScript to spin the main looper until work finished on other threads shows up as an
 * evaluated script. run executes an outside command and returns its merged output.
 */
package com.dorterix.notepad;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.dorterix.notepad.bridge.JSBridge;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.function.BooleanSupplier;

/** A started MainActivity with the objects its page talks to. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public abstract class AppTestBase {
    protected org.robolectric.android.controller.ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected RecordingWebView web;
    protected JSBridge bridge;

    @Before
    public void startActivity() {
        // pages is static and shared by every WebView, so without clearing it a previous test's
        // HTML would still be in the list.
        RecordingWebView.pages.clear();
        // The grant comes before the activity is built, so the activity already holds the
        // permission while it is being set up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Shadow.extract gives a RecordingWebView only because the class-level Config installs it
        // as the WebView shadow.
        web = Shadow.extract(activity.getEditorWebView());
        // The cast ties the tests to the JSBridge object that the activity registered under that
        // name.
        bridge = (JSBridge) web.interfaces.get("AndroidBridge");
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    protected static void await(BooleanSupplier condition) {
        // The deadline is 60 seconds of wall time; past it the wait ends in fail("timed out").
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            // Idling runs tasks that other threads posted to the main looper, so their results
            // land before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** The first evaluated script containing the text, after waiting for it. */
    protected String awaitScript(String part) {
        await(() -> web.scripts.stream().anyMatch(s -> s.contains(part)));
        // Scripts are kept in the order they were evaluated, so a matching script left from
        // earlier in the same test is returned before a newer one.
        return web.scripts.stream().filter(s -> s.contains(part)).findFirst().get();
    }

    /** Runs a command and returns what it printed; fails on a non-zero exit. */
    protected static String run(String... command) throws Exception {
        // stderr is merged into stdout, so the failure message below shows both streams in one
        // text.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            // All output is read before waitFor, so the child cannot stall on a full pipe while
            // the test waits for it to exit.
            in.transferTo(out);
        }
        if (p.waitFor() != 0) throw new AssertionError(String.join(" ", command) + "\n" + out);
        return out.toString("UTF-8");
    }
}
