/*
 * Robolectric tests that run the spoken-audio path end to end. They call the bridge's edge methods
 * against EdgeTtsStub, which is started before each test and stopped after it, and wait for the
 * page callbacks. Fetches run on real background threads while the main looper runs only when
 * idled. await therefore moves the looper on in 100 ms steps and polls until its condition holds
 * or 60 s pass. The MediaPlayer shadow treats every file as 1.5 s long.
 */
package com.dorterix.notepad.bookviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.edgetts.EdgeTtsStub;

@RunWith(RobolectricTestRunner.class)
public class EdgeTtsPlayerTest {
    private EdgeTtsStub stub;
    private BookActivity activity;
    private ShadowWebView web;
    private BookBridge bridge;
    /**
     * Shadow of the newest MediaPlayer; null until play creates one.
     */
    private ShadowMediaPlayer lastPlayer;

    @Before
    public void start() throws Exception {
        stub = EdgeTtsStub.startForPlayer();
        // Robolectric's MediaPlayer plays any file as a clip of 1.5 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
        activity = Robolectric.buildActivity(BookActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        web = shadowOf((BookWebView) content.getChildAt(0));
        bridge = (BookBridge) web.getJavascriptInterface("Bridge");
    }

    @After
    public void stop() throws Exception {
        stub.stop();
        // The endpoint property is global to the JVM, so it is cleared to keep it out of later
        // tests.
        System.clearProperty("edge.tts.endpoint");
    }

    @Test
    public void speakPlaysTheServiceAudioAndCachesIt() throws Exception {
        bridge.edgeSpeak("u1", "hello world", "en-US-AriaNeural", 1.0f);
        await(() -> "window.onEdgeDone && window.onEdgeDone('u1')".equals(web.getLastEvaluatedJavascript()));
        // One speak leaves exactly one cache file, whose bytes equal what the stub produces for
        // the same text.
        File[] cached = new File(activity.getCacheDir(), "edge_tts").listFiles();
        assertEquals(1, cached.length);
        assertArrayEquals(EdgeTtsStub.speak("hello world", "en", 0), Files.readAllBytes(cached[0].toPath()));
    }

    @Test
    public void prefetchThenSpeakAsksTheServiceOnce() {
        bridge.edgePrefetch("p", "سلام دنیا", "fa-IR-DilaraNeural", 1.2f);
        // Waiting for the first request means the prefetch already holds the fetch lock, so the
        // later speak waits and then finds the cached file.
        await(() -> stub.requests.get() == 1);
        bridge.edgeSpeak("p", "سلام دنیا", "fa-IR-DilaraNeural", 1.2f);
        await(() -> "window.onEdgeDone && window.onEdgeDone('p')".equals(web.getLastEvaluatedJavascript()));
        assertEquals(1, stub.requests.get());
    }

    @Test
    public void stopEndsPlayback() {
        bridge.edgeSpeak("s", "a longer sentence", "en-US-AriaNeural", 1.0f);
        // Waits until playback has really started, so stop acts on a live player.
        await(() -> lastPlayer != null && lastPlayer.getState() == ShadowMediaPlayer.State.STARTED);
        bridge.edgeStop();
        // Three seconds is past the 1.5 s clip, so a stop that failed would show up as onEdgeDone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(ShadowMediaPlayer.State.END, lastPlayer.getState());
        assertFalse(String.valueOf(web.getLastEvaluatedJavascript()).contains("onEdgeDone"));
    }

    @Test
    public void unreachableServiceEndsInError() throws Exception {
        // With the stub stopped the connection fails, and the error reaches the page as
        // onEdgeError.
        stub.stop();
        bridge.edgeSpeak("e", "hello", "en-US-AriaNeural", 1.0f);
        await(() -> "window.onEdgeError && window.onEdgeError('e')".equals(web.getLastEvaluatedJavascript()));
    }

    /** Lets the main looper's clock run while work goes on in other threads. */
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            // idleFor runs posted tasks and moves the clock; the short sleep gives the background
            // threads time between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }
}
