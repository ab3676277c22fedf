/*
 * Tests the voice preview started by ApkBuilderBridge.edgeSpeak against a local EdgeTtsStub. The
 * stub starts before each test, and after each test it is stopped and the edge.tts.endpoint system
 * property is cleared. ShadowMediaPlayer reports every clip as 1200 ms long, so a preview that
 * plays must report "1200" through window.onEdgeDone. A stub stopped before the call must instead
 * yield an onEdgeError of kind "fetch".
 */
package com.dorterix.notepad.apkbuild;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorterix.notepad.AppTestBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import stubs.edgetts.EdgeTtsStub;

public class EdgePreviewTest extends AppTestBase {
    private EdgeTtsStub stub;

    @Before
    public void startStub() throws Exception {
        stub = EdgeTtsStub.startForPlayer();
        // MediaInfo takes a duration of 1200 ms and a preparation delay of 0, so any source the
        // player opens reports that length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1200, 0));
    }

    @After
    public void stopStub() throws Exception {
        stub.stop();
        // Clearing the endpoint property keeps a later test from being pointed at this stopped
        // stub.
        System.clearProperty("edge.tts.endpoint");
    }

    private ApkBuilderBridge builder() {
        return (ApkBuilderBridge) web.interfaces.get("ApkBuilderBridge");
    }

    @Test
    public void previewReportsTheClipLength() {
        builder().edgeSpeak("preview text", "en-US-GuyNeural", "+20%", 1.2f);
        await(() -> {
            // Each poll advances the main looper by 100 ms, so the shadow player can prepare and
            // report the duration.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return web.scripts.contains("window.onEdgeDone && window.onEdgeDone(\"1200\")");
        });
    }

    @Test
    public void unreachableServiceReportsAFetchError() throws Exception {
        // With the stub stopped, nothing is listening, so the fetch step is the one that fails.
        stub.stop();
        builder().edgeSpeak("preview text", "en-US-GuyNeural", "", 1.0f);
        String error = awaitScript("onEdgeError(");
        assertTrue(error, error.startsWith("window.onEdgeError && window.onEdgeError(\"fetch\","));
    }
}
