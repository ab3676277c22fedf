/*
 * Turns text into speech audio fetched over a WebSocket and plays it. speak and prefetch each
 * start a background thread that calls fetch, which returns a cached file or calls request and
 * stores the answer in the cache. speak then hands the file to play through the main handler. The
 * generation counter, raised by speak and stop, makes a result that a later call has overtaken do
 * nothing. The listener hears onDone or onError with the caller's id.
 */
package com.dorterix.notepad.bookviewer;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Reads text aloud with the Edge read-aloud neural voices: the audio is fetched over the
 * service's WebSocket protocol, kept in a cache file keyed by voice, rate and text, and played
 * with MediaPlayer. The endpoint can be changed with the system property edge.tts.endpoint.
 */
public class EdgeTtsPlayer {

    /**
     * Callbacks for one utterance id; error text starts with "fetch: " when getting the audio
     * failed and "play: " when the player failed.
     */
    public interface Listener {
        void onDone(String id);

        void onError(String id, String error);
    }

    /**
     * request appends a ConnectionId parameter, using "&" when the endpoint already has a query
     * and "?" when it has none.
     */
    private static final String DEFAULT_ENDPOINT = "wss://speech.platform.bing.com/consumer/speech/"
            + "synthesize/readaloud/edge/v1?TrustedClientToken=6A5AA1D4EAFF4E9FB37E23D68491D6F4";
    /**
     * Sent as the Origin header of the WebSocket handshake.
     */
    private static final String ORIGIN = "chrome-extension://jdiccldimpdaibmpdkjnbmckianbfold";
    /** One fetch at a time, so a speak right after a prefetch finds the cached file. */
    private static final Object FETCH_LOCK = new Object();

    private final Context context;
    private final Listener listener;
    /**
     * Carries fetch results, and the release done by stop, onto the main looper, where play and
     * releasePlayer run.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The clip being played; null when nothing is loaded, and replaced by play.
     */
    private MediaPlayer player;
    /** Raised by every speak and stop; an answer for an older value is dropped. */
    private volatile int generation;
    /**
     * Set by play after prepare; it keeps the last clip's length after that clip ends or is
     * stopped.
     */
    private int durationMs;

    /**
     * The context is used only for its cache directory; the application context is preferred, so
     * the player does not hold an activity.
     */
    public EdgeTtsPlayer(Context context, Listener listener) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.listener = listener;
    }

    /** rate is a speed factor, 1.0 normal. */
    public void speak(String id, String text, String voice, float rate) {
        // Goes through prosodyRate to the SSML overload; 1.0 gives "+0%", so it shares a cache
        // file with a call that passes "+0%" directly.
        speak(id, text, voice, prosodyRate(rate));
    }

    public void prefetch(String id, String text, String voice, float rate) {
        // Same conversion as speak, so a prefetch and a speak with equal text, voice and factor
        // name the same cache file.
        prefetch(id, text, voice, prosodyRate(rate));
    }

    /** rate is the SSML prosody rate, such as "+20%". */
    public void speak(final String id, final String text, final String voice, final String rate) {
        // Taking a new generation here cancels any earlier speak whose fetch is still running,
        // because that speak's post will then see a different value.
        final int gen = ++generation;
        // The network work runs off the main thread; each speak has its own thread, and the
        // threads take turns on FETCH_LOCK.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final File audio = fetch(text, voice, rate);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked on the main thread, so a stop or a newer speak made between
                            // the fetch and this post drops the clip without playing it.
                            if (gen == generation) play(id, audio);
                        }
                    });
                } catch (final Exception e) {
                    // A failed fetch is reported only when nothing newer has been asked for since.
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (gen == generation) listener.onError(id, "fetch: " + e.getMessage());
                        }
                    });
                }
            }
        }, "edge-tts").start();
    }

    /**
     * Fills the cache without changing generation or calling the listener, so it never cancels a
     * speak and never reports anything.
     */
    public void prefetch(String id, final String text, final String voice, final String rate) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    fetch(text, voice, rate);
                } catch (Exception ignored) {
                    // speak fetches again and reports the failure
                }
            }
        }, "edge-tts-prefetch").start();
    }

    /**
     * The counter rises at once, so any play already queued for an older speak is skipped. The
     * release is posted, so it runs on the main looper after those skipped tasks.
     */
    public void stop() {
        generation++;
        main.post(new Runnable() {
            @Override
            public void run() {
                releasePlayer();
            }
        });
    }

    public void release() {
        // Same as stop; nothing prevents later speak calls.
        stop();
    }

    /** Length in milliseconds of the clip played last. */
    public int durationMs() {
        return durationMs;
    }

    /**
     * Runs on the main looper. It drops any current player, prepares the file synchronously,
     * records the length and starts playback. Completion or an error releases the player before
     * the listener is told, so a listener that speaks again starts with no player.
     */
    private void play(final String id, File audio) {
        releasePlayer();
        MediaPlayer mp = new MediaPlayer();
        player = mp;
        try {
            mp.setDataSource(audio.getPath());
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer m) {
                    releasePlayer();
                    listener.onDone(id);
                }
            });
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer m, int what, int extra) {
                    releasePlayer();
                    listener.onError(id, "play: error " + what);
                    // Returning true marks the error handled, so MediaPlayer does not go on to
                    // call the completion listener.
                    return true;
                }
            });
            // prepare blocks until the file is ready; getDuration has a value only after it.
            mp.prepare();
            durationMs = mp.getDuration();
            mp.start();
        } catch (Exception e) {
            // Failures from setDataSource, prepare or start land here; the half-built player is
            // released first.
            releasePlayer();
            listener.onError(id, "play: " + e.getMessage());
        }
    }

    /**
     * Does nothing when there is no player; if release throws, the field is still cleared.
     */
    private void releasePlayer() {
        if (player == null) return;
        try {
            player.release();
        } catch (Exception ignored) {
        }
        player = null;
    }

    /**
     * The cache name is the lowercase SHA-256 hex of voice, rate and text joined by newlines, 64
     * hex digits plus ".audio", so each distinct triple has one file.
     */
    private File fetch(String text, String voice, String rate) throws Exception {
        File dir = new File(context.getCacheDir(), "edge_tts");
        if (!dir.exists()) dir.mkdirs();
        File file = new File(dir, cacheKey(voice + "\n" + rate + "\n" + text) + ".audio");
        // The check and the write happen under one lock, so a speak waiting behind a prefetch of
        // the same text finds the file and sends no second request.
        synchronized (FETCH_LOCK) {
            // A missing file also has length 0, so an absent or empty file both count as not
            // cached.
            if (file.length() > 0) return file;
            byte[] audio = request(text, voice, rate);
            // The audio is written under a .tmp name and then renamed, so a reader never sees a
            // half-written .audio file.
            File tmp = new File(dir, file.getName() + ".tmp");
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                out.write(audio);
            } finally {
                out.close();
            }
            // renameTo signals failure only by returning false; throwing here lets speak report
            // it.
            if (!tmp.renameTo(file)) throw new IOException("cannot write " + file);
            return file;
        }
    }

    /** One speech.config and one ssml message; audio arrives until turn.end. */
    private static byte[] request(final String text, final String voice, final String rate) throws Exception {
        // Each call opens a new connection; the ConnectionId and X-RequestId share one
        // 32-hex-digit id, made from a UUID with its dashes removed.
        String endpoint = System.getProperty("edge.tts.endpoint", DEFAULT_ENDPOINT);
        final String requestId = UUID.randomUUID().toString().replace("-", "");
        final ByteArrayOutputStream audio = new ByteArrayOutputStream();
        // Counted down by turn.end, by close or by error; whichever comes first ends the wait.
        final CountDownLatch end = new CountDownLatch(1);
        // A one-element array, so the callbacks of the anonymous client can record the failure
        // text.
        final String[] failure = {null};
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Origin", ORIGIN);
        WebSocketClient ws = new WebSocketClient(URI.create(endpoint
                + (endpoint.contains("?") ? "&" : "?") + "ConnectionId=" + requestId), headers) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                // Both messages carry this one timestamp, formatted with US English day and month
                // names whatever the device locale.
                String time = new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss 'GMT'Z", Locale.US).format(new Date());
                // The first message asks for 24 kHz mono MP3 output, with sentence and word
                // boundary metadata turned off.
                send("X-Timestamp:" + time + "\r\nContent-Type:application/json; charset=utf-8\r\n"
                        + "Path:speech.config\r\n\r\n{\"context\":{\"synthesis\":{\"audio\":{\"metadataoptions\":"
                        + "{\"sentenceBoundaryEnabled\":\"false\",\"wordBoundaryEnabled\":\"false\"},"
                        + "\"outputFormat\":\"audio-24khz-48kbitrate-mono-mp3\"}}}}");
                // Voice, rate and text are XML-escaped, so text that holds <, & or quotes keeps
                // the SSML well formed.
                send("X-RequestId:" + requestId + "\r\nContent-Type:application/ssml+xml\r\nX-Timestamp:"
                        + time + "\r\nPath:ssml\r\n\r\n<speak version='1.0' xmlns='http://www.w3.org/2001/10/synthesis'"
                        + " xml:lang='en-US'><voice name='" + xml(voice) + "'><prosody pitch='+0Hz' rate='"
                        + xml(rate) + "' volume='+0%'>" + xml(text) + "</prosody></voice></speak>");
            }

            @Override
            public void onMessage(String message) {
                // Text frames matter only for ending the turn; frames with any other path are
                // ignored.
                if (message.contains("Path:turn.end")) end.countDown();
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                // A binary frame holds a 2-byte header length, then the header, then the payload;
                // for example 0x0080 means 128 header bytes follow. A frame too short for its
                // header is dropped.
                if (bytes.remaining() < 2) return;
                // The & 0xFFFF mask keeps lengths above 32767 from turning negative.
                int headerLength = bytes.getShort(bytes.position()) & 0xFFFF;
                if (bytes.remaining() < 2 + headerLength) return;
                byte[] header = new byte[headerLength];
                bytes.position(bytes.position() + 2);
                bytes.get(header);
                // Only frames whose header names the audio path add their payload, which is the
                // rest of the frame.
                if (!new String(header, StandardCharsets.UTF_8).contains("Path:audio")) return;
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                // The callbacks run on the client's thread, so these writes and the final read
                // share the lock on audio.
                synchronized (audio) {
                    audio.write(data, 0, data.length);
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // An error recorded earlier is kept. A close without an error is recorded too, but
                // it matters only when no audio arrived.
                if (failure[0] == null) failure[0] = "closed " + code + " " + reason;
                end.countDown();
            }

            @Override
            public void onError(Exception ex) {
                failure[0] = String.valueOf(ex);
                end.countDown();
            }
        };
        try {
            // Waits up to 15 s for the handshake; on failure it reports the recorded error when
            // there is one.
            if (!ws.connectBlocking(15, TimeUnit.SECONDS)) {
                throw new IOException(failure[0] != null ? failure[0] : "cannot connect to " + endpoint);
            }
            // Then waits up to 60 s more for turn.end, a close or an error.
            if (!end.await(60, TimeUnit.SECONDS)) throw new IOException("no answer");
        } finally {
            // Closes the socket on every path, including both timeouts.
            ws.close();
        }
        synchronized (audio) {
            // Any audio received counts as success, even if the socket later closed with an error;
            // only an empty result throws.
            if (audio.size() == 0) throw new IOException(failure[0] != null ? failure[0] : "no audio");
            return audio.toByteArray();
        }
    }

    /** 1.2 gives "+20%", 0.8 gives "-20%". */
    private static String prosodyRate(float rate) {
        // Rounds to whole percent and always writes a sign: 0.333 gives round(-66.7) = -67, so
        // "-67%", and 1.0 gives "+0%".
        return String.format(Locale.US, "%+d%%", Math.round((rate - 1f) * 100f));
    }

    /**
     * Null becomes empty. & is replaced first, so the entities added after it are not escaped a
     * second time.
     */
    private static String xml(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&apos;").replace("\"", "&quot;");
    }

    /**
     * Two lowercase hex digits per digest byte, 64 characters in all.
     */
    private static String cacheKey(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : d) sb.append(String.format(Locale.US, "%02x", b));
        return sb.toString();
    }
}
