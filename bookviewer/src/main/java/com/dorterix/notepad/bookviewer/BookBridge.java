package com.dorterix.notepad.bookviewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Object exposed to page scripts as "Bridge". Its public methods are called on a WebView
 * background thread, so anything touching views, the window or TTS is posted to the UI thread.
 */
public class BookBridge {

    private final BookActivity   activity;
    final  BookWebView           webView;
    private final SharedPreferences prefs;
    private static final String PREFS_NAME = "book_prefs";
    private TextToSpeech tts;
    // ── Edge TTS player ─────────────────────────────────────────
    private EdgeTtsPlayer edge;
    /**
     * Set only in the TTS init callback. ttsSpeak and ttsEnqueue refuse to speak until it is true.
     */
    boolean                     ttsReady   = false;
    private boolean             ttsLangOk  = false;
    // ── Voice selection ─────────────────────────────────────────
    // Gender is expressed by switching the TTS voice; a pitch shift
    // is used only when no matching voice exists.
    private Voice  femaleVoice;
    private Voice  maleVoice;
    /**
     * Holds only "male" or "female". ttsSetGender maps any other input to "female".
     */
    private String gender     = "female";

    BookBridge(BookActivity activity, BookWebView webView) {
        this.activity = activity;
        this.webView  = webView;
        this.prefs    = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // ═══════════ Asset reading ═══════════
    /**
     * Returns UTF-8 string of the given asset path. Only allowed for paths
     * starting with "book/" so the bridge can't be coerced into reading
     * arbitrary APK contents.
     */
    @JavascriptInterface
    public String readAsset(String rel) {
        if (rel == null) return "";
        if (!rel.startsWith("book/")) return "";
        // Rejects any "..", so a path like "book/../x" cannot climb out of the book folder.
        if (rel.contains("..")) return "";
        InputStream in = null;
        try {
            in = activity.getAssets().open(rel);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) != -1) bos.write(buf, 0, n);
            return new String(bos.toByteArray(), "UTF-8");
        } catch (Exception e) {
            // A failed read returns "", the same as a refused path, so callers cannot tell the two
            // apart.
            return "";
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignore) {}
        }
    }

    // ═══════════ Key-Value preferences ═══════════
    @JavascriptInterface
    public String getPref(String key, String def) {
        return prefs.getString(key, def);
    }

    @JavascriptInterface
    public void setPref(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    @JavascriptInterface
    public void removePref(String key) {
        prefs.edit().remove(key).apply();
    }

    @JavascriptInterface
    public void removePrefix(String prefix) {
        SharedPreferences.Editor ed = prefs.edit();
        // Removals are staged in one editor and applied once, so the map being iterated is not
        // changed. An empty prefix matches and removes every key.
        for (String k : prefs.getAll().keySet()) {
            if (k.startsWith(prefix)) ed.remove(k);
        }
        ed.apply();
    }

    // ═══════════ Util ═══════════
    /** SHA-256 hex of input string (UTF-8). */
    @JavascriptInterface
    public String sha256(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // A null input is hashed as an empty string. The result is 64 lowercase hex
            // characters, two per digest byte.
            byte[] dig = md.digest((input == null ? "" : input).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // %02x on a Byte formats the unsigned value, so 0x0A gives "0a" and (byte) -1 gives
            // "ff".
            for (byte b : dig) sb.append(String.format(java.util.Locale.US, "%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** Returns true if the app holds the INTERNET permission. */
    @JavascriptInterface
    public boolean isInternetAllowed() {
        try {
            int r = activity.getPackageManager()
                    .checkPermission(android.Manifest.permission.INTERNET,
                            activity.getPackageName());
            return r == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            return false;
        }
    }

    @JavascriptInterface
    public void toast(final String msg) {
        activity.runOnUiThread(() -> Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show());
    }

    // ═══════════ Keep screen on ═══════════
    @JavascriptInterface
    public void setKeepScreenOn(final boolean on) {
        activity.runOnUiThread(() -> {
            if (on) activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else    activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
    }

    // ═══════════ System bar color ═══════════
    /**
     * Sets the status-bar background color (and our WebView bg). The
     * darkIcons flag flips status-bar text/icons to dark when the page bg
     * is light.
     */
    @JavascriptInterface
    public void setSystemBars(String colorHex, boolean darkIcons) {
        int parsed;
        // A null or unparseable color falls back to white, the WebView's initial background.
        try { parsed = Color.parseColor(colorHex); }
        catch (Exception e) { parsed = Color.WHITE; }
        activity.applySystemBars(parsed, darkIcons);
    }

    // ═══════════ Clipboard ═══════════
    /** Copies plain text to the system clipboard. */
    @JavascriptInterface
    public void copyText(final String text) {
        activity.runOnUiThread(() -> {
            try {
                android.content.ClipboardManager cm =
                        (android.content.ClipboardManager)
                                activity.getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(android.content.ClipData.newPlainText("text", text));
            } catch (Exception ignore) {}
        });
    }

    /** Opens a URL in the system browser (Intent.ACTION_VIEW). */
    @JavascriptInterface
    public void openUrl(final String url) {
        activity.runOnUiThread(() -> {
            try {
                android.content.Intent i =
                        new android.content.Intent(android.content.Intent.ACTION_VIEW,
                                android.net.Uri.parse(url));
                i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(i);
            } catch (Exception ignore) {}
        });
    }

    /**
     * Enable/disable the system text-selection action mode (the popup
     * that appears when the user has a text selection in the WebView).
     */
    @JavascriptInterface
    public void setSelectionMenu(final boolean enabled) {
        activity.runOnUiThread(() -> webView.setSelectionMenuEnabled(enabled));
    }

    // ═══════════ Edge TTS ═══════════
    private EdgeTtsPlayer edge() {
        // Created on first use. edgeStop and destroy skip it when it was never created. Only the
        // id reaches the page, and the error text is dropped.
        if (edge == null) {
            edge = new EdgeTtsPlayer(activity, new EdgeTtsPlayer.Listener() {
                @Override public void onDone(String id) {
                    callJs("window.onEdgeDone && window.onEdgeDone('" + id + "')");
                }
                @Override public void onError(String id, String err) {
                    callJs("window.onEdgeError && window.onEdgeError('" + id + "')");
                }
            });
        }
        return edge;
    }

    @JavascriptInterface
    public void edgeSpeak(String id, String text, String voice, float rate) {
        edge().speak(id, text, voice, rate);
    }

    @JavascriptInterface
    public void edgePrefetch(String id, String text, String voice, float rate) {
        edge().prefetch(id, text, voice, rate);
    }

    @JavascriptInterface
    public void edgeStop() {
        if (edge != null) edge.stop();
    }

    // ═══════════ TTS ═══════════
    @JavascriptInterface
    public void ttsInit() {
        activity.runOnUiThread(() -> {
            // A repeat init reuses the engine and reports the language result cached from the
            // first init.
            if (tts != null) {
                callJs("window.onTtsReady && window.onTtsReady(" + ttsLangOk + ")");
                return;
            }
            tts = new TextToSpeech(activity, status -> {
                if (status != TextToSpeech.SUCCESS) {
                    ttsReady = false;
                    callJs("window.onTtsReady && window.onTtsReady(false)");
                    return;
                }
                ttsReady = true;
                // Persian is tried first. Results of LANG_AVAILABLE or higher mean some level of
                // support, while the missing and unsupported codes are negative. On failure the
                // device locale is used and the page is told false.
                int res = tts.setLanguage(new java.util.Locale("fa"));
                ttsLangOk = (res >= TextToSpeech.LANG_AVAILABLE);
                if (!ttsLangOk) tts.setLanguage(java.util.Locale.getDefault());

                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    // Progress callbacks come from the engine's thread, and callJs moves them to
                    // the UI thread.
                    @Override public void onStart(String id)    { callJs("window.onTtsStart && window.onTtsStart('" + id + "')"); }
                    @Override public void onDone (String id)    { callJs("window.onTtsDone && window.onTtsDone('"  + id + "')"); }
                    @Override public void onError(String id)    { callJs("window.onTtsError && window.onTtsError('" + id + "')"); }
                });

                // Discover a male/female voice for the active locale.
                pickVoices();

                callJs("window.onTtsReady && window.onTtsReady(" + ttsLangOk + ")");
            });
        });
    }

    /**
     * Scan the engine's voices for the active language and pick the first
     * female and the first male voice, judged by markers in the voice name.
     */
    private void pickVoices() {
        maleVoice = null;
        femaleVoice = null;
        if (tts == null) return;
        try {
            Voice cur = tts.getVoice();
            // When no voice is current, Persian voices are searched.
            String curLang = (cur != null) ? cur.getLocale().getLanguage() : "fa";
            java.util.Set<Voice> voices = tts.getVoices();
            if (voices == null) return;
            for (Voice v : voices) {
                if (!v.getLocale().getLanguage().equals(curLang)) continue;
                String name = v.getName().toLowerCase(java.util.Locale.US);
                // "male" is a substring of "female", so a male match is counted only when the name
                // is not female.
                boolean isFemale = name.contains("female") || name.contains("fem")
                             || name.contains("-f-") || name.contains("#female");
                boolean isMale = !isFemale && (name.contains("male") || name.contains("-m-")
                                || name.contains("#male"));
                // The first match of each kind wins. getVoices returns a Set, so "first" follows
                // its iteration order.
                if (isFemale && femaleVoice == null) femaleVoice = v;
                if (isMale && maleVoice   == null) maleVoice   = v;
            }
        } catch (Exception ignore) {}
    }

    @JavascriptInterface
    public boolean ttsSetGender(String g) {
        gender = "male".equals(g) ? "male" : "female";
        // Returns false when no matching voice exists, in which case ttsSpeak shifts pitch
        // instead. The new gender takes effect on the next ttsSpeak.
        return "male".equals(gender) ? (maleVoice != null) : (femaleVoice != null);
    }

    @JavascriptInterface
    public void ttsSpeak(final String id, final String text, final float rate) {
        activity.runOnUiThread(() -> {
            if (tts == null || !ttsReady) { callJs("window.onTtsError && window.onTtsError('" + id + "')"); return; }
            try {
                // Clamp the rate to 0.3 … 3.0.
                float safeRate = rate;
                // For example, a rate of 5 becomes 3.0 and 0.1 becomes 0.3.
                if (safeRate < 0.3f) safeRate = 0.3f;
                if (safeRate > 3.0f) safeRate = 3.0f;
                tts.setSpeechRate(safeRate);

                // If we have a real female/male voice, select it with
                // pitch=1.0; otherwise fall back to a pitch shift.
                Voice chosen = "male".equals(gender) ? maleVoice : femaleVoice;
                // setVoice persists on the engine, so with no voice for the chosen gender the
                // previous voice stays and only the pitch changes.
                if (chosen != null) {
                    tts.setVoice(chosen);
                    tts.setPitch(1.0f);
                } else {
                    tts.setPitch("male".equals(gender) ? 0.75f : 1.15f);
                }

                String tx = text;
                int max = TextToSpeech.getMaxSpeechInputLength();
                // Text beyond the engine limit is dropped. A null text throws and is reported
                // through onTtsError.
                if (tx.length() > max) tx = tx.substring(0, max);
                // QUEUE_FLUSH discards whatever is playing or queued.
                tts.speak(tx, TextToSpeech.QUEUE_FLUSH, null, id);
            } catch (Exception e) {
                callJs("window.onTtsError && window.onTtsError('" + id + "')");
            }
        });
    }

    @JavascriptInterface
    public void ttsEnqueue(final String id, final String text, final float rate) {
        // QUEUE_ADD: append this utterance to the engine's existing queue
        // without flushing it.
        activity.runOnUiThread(() -> {
            // Unlike ttsSpeak, a not-ready engine or a failure stays silent. Rate, voice and pitch
            // are left as the last ttsSpeak set them.
            if (tts == null || !ttsReady) return;
            try {
                String tx = text;
                int max = TextToSpeech.getMaxSpeechInputLength();
                if (tx.length() > max) tx = tx.substring(0, max);
                tts.speak(tx, TextToSpeech.QUEUE_ADD, null, id);
            } catch (Exception ignore) {}
        });
    }

    // TTS settings entry points
    /**
     * Best-effort jump to the system Text-to-Speech settings page, falling
     * back to the top-level Settings page.
     */
    @JavascriptInterface
    public void openTtsSettings() {
        startSafely(
            new android.content.Intent("com.android.settings.TTS_SETTINGS"),
            new android.content.Intent(android.provider.Settings.ACTION_SETTINGS)
        );
    }

    /**
     * Best-effort launch of the system "download TTS data" flow, falling
     * back to the TTS settings page.
     */
    @JavascriptInterface
    public void installTtsData() {
        startSafely(
            new android.content.Intent(android.speech.tts.TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA),
            new android.content.Intent("com.android.settings.TTS_SETTINGS")
        );
    }

    /**
     * Open a Google Play store listing for the given package or search query.
     * Tries the `market://` scheme first and falls back to the web URL.
     *
     * Accepted forms:
     *   - "pkg:com.example.app"   → install page for that specific package
     *   - "q:someQuery"           → search results
     *   - or just a raw query     → same as "q:"
     *
     * If nothing handles either form, the attempt is silently swallowed.
     */
    @JavascriptInterface
    public void openStore(final String target) {
        if (target == null) return;
        final String marketUrl;
        final String webUrl;
        try {
            if (target.startsWith("pkg:")) {
                final String pkg = target.substring(4);
                // Uri.encode escapes the value, so "a b&c" becomes "a%20b%26c" and cannot add
                // query parameters.
                marketUrl = "market://details?id=" + android.net.Uri.encode(pkg);
                webUrl    = "https://play.google.com/store/apps/details?id=" + android.net.Uri.encode(pkg);
            } else {
                // The "q:" prefix is stripped and any other input is used whole, so "q:x" and "x"
                // search the same.
                final String q = target.startsWith("q:")
                    ? target.substring(2)
                    : target;
                marketUrl = "market://search?c=apps&q=" + android.net.Uri.encode(q);
                webUrl    = "https://play.google.com/store/search?c=apps&q=" + android.net.Uri.encode(q);
            }
        } catch (Exception e) {
            return;
        }
        startSafely(
            new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(marketUrl)),
            new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(webUrl))
        );
    }

    /**
     * The secondary intent is tried only if starting the primary throws, for example when no
     * activity handles it.
     */
    private void startSafely(
        final android.content.Intent primary,
        final android.content.Intent secondary
    ) {
        activity.runOnUiThread(() -> {
            try {
                primary.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(primary);
            } catch (Exception ignoredPrimary) {
                try {
                    secondary.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(secondary);
                } catch (Exception ignoredSecondary) {
                    // Neither intent could be started; silently give up.
                }
            }
        });
    }

    @JavascriptInterface
    public void ttsStop() {
        activity.runOnUiThread(() -> {
            try { if (tts != null) tts.stop(); } catch (Exception ignore) {}
        });
    }

    private void callJs(final String code) {
        // evaluateJavascript has to run on the UI thread. The TTS callbacks that use this arrive
        // on other threads.
        activity.runOnUiThread(() -> {
            try { webView.evaluateJavascript(code, null); } catch (Exception ignore) {}
        });
    }

    // ═══════════ Lifecycle ═══════════
    void destroy() {
        // Each release has its own try, so a failure in the Edge player does not skip the TTS
        // shutdown.
        try { if (edge != null) edge.release(); } catch (Exception ignore) {}
        try {
            // Clearing tts makes a later ttsInit build a fresh engine.
            if (tts != null) { tts.stop(); tts.shutdown(); tts = null; }
        } catch (Exception ignore) {}
    }
}
