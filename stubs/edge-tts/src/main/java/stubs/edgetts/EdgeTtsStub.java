/*
 * Stand-in for the Edge read-aloud speech service, which can't be had here. A WebSocket server
 * on 127.0.0.1 that takes the same messages (speech.config, then ssml), speaks the SSML's text
 * with Debian's espeak-ng in the voice's language (fa-IR-... gives fa) at the prosody rate, and
 * answers in the same framing: binary messages whose first two bytes give the length of a text
 * header holding Path:audio, then a turn.end text message.
 *
 * Start: java -cp <classpath> stubs.edgetts.EdgeTtsStub [port]
 * Point the player at it: -Dedge.tts.endpoint=ws://127.0.0.1:<port>/
 */
package stubs.edgetts;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EdgeTtsStub extends WebSocketServer {

    private static final Pattern VOICE = Pattern.compile("<voice name='([^']*)'");
    private static final Pattern RATE = Pattern.compile("rate='([-+]?\\d+)%'");
    private static final Pattern TEXT = Pattern.compile("<prosody[^>]*>(.*)</prosody>", Pattern.DOTALL);
    private static final Pattern REQUEST_ID = Pattern.compile("X-RequestId:(\\S+)");

    /** How many ssml requests were answered. */
    public final AtomicInteger requests = new AtomicInteger();

    public EdgeTtsStub(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    /** Starts a stub on a free port and points the player at it (edge.tts.endpoint). */
    public static EdgeTtsStub startForPlayer() throws IOException {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        EdgeTtsStub stub = new EdgeTtsStub(port);
        stub.start();
        System.setProperty("edge.tts.endpoint", "ws://127.0.0.1:" + port + "/");
        return stub;
    }

    public static void main(String[] args) throws Exception {
        EdgeTtsStub stub = new EdgeTtsStub(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        stub.start();
        System.out.println("edge-tts stub on ws://127.0.0.1:" + stub.getPort() + "/");
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        if (!message.contains("Path:ssml")) return;
        try {
            String ssml = message.substring(message.indexOf("\r\n\r\n") + 4);
            Matcher voice = VOICE.matcher(ssml);
            Matcher rate = RATE.matcher(ssml);
            Matcher text = TEXT.matcher(ssml);
            Matcher id = REQUEST_ID.matcher(message);
            String requestId = id.find() ? id.group(1) : "";
            String lang = voice.find() ? voice.group(1).split("-")[0] : "en";
            int percent = rate.find() ? Integer.parseInt(rate.group(1)) : 0;
            byte[] audio = speak(text.find() ? unescape(text.group(1)) : "", lang, percent);
            requests.incrementAndGet();
            byte[] header = ("X-RequestId:" + requestId + "\r\nContent-Type:audio/mpeg\r\nPath:audio\r\n")
                    .getBytes(StandardCharsets.UTF_8);
            for (int off = 0; off < audio.length; off += 8192) {
                int len = Math.min(8192, audio.length - off);
                ByteBuffer frame = ByteBuffer.allocate(2 + header.length + len);
                frame.putShort((short) header.length).put(header).put(audio, off, len).flip();
                conn.send(frame);
            }
            conn.send("X-RequestId:" + requestId + "\r\nContent-Type:application/json; charset=utf-8\r\n"
                    + "Path:turn.end\r\n\r\n{}");
        } catch (Exception e) {
            conn.close(1011, String.valueOf(e.getMessage()));
        }
    }

    /** WAV audio of espeak-ng for the text; the prosody rate scales its default 175 words a minute. */
    public static byte[] speak(String text, String lang, int ratePercent) throws Exception {
        int speed = Math.max(80, Math.round(175 * (100 + ratePercent) / 100f));
        Process p = new ProcessBuilder("espeak-ng", "-v", lang, "-s", String.valueOf(speed), "--stdout", text)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            in.transferTo(out);
        }
        if (p.waitFor() != 0) throw new IllegalStateException("espeak-ng failed for " + lang);
        return out.toByteArray();
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&apos;", "'")
                .replace("&quot;", "\"").replace("&amp;", "&");
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onStart() {
    }
}
