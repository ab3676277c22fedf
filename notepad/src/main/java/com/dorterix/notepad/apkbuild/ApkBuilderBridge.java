/*
 * Connects a WebView page's JavaScript to native work: speaking text through an EdgeTtsPlayer,
 * picking a document to save into, and building a signed book APK from a bundled template. The
 * page sends book data in named text chunks by calling begin, then append any number of times per
 * part (config, content, options, icon), then start. start takes a snapshot of the shared parts
 * map, clears it, and runs build on a background thread. build parses the JSON, resolves the icon,
 * cover and fonts, loads a signing key, packs the template through BookApkBuilder, and writes the
 * APK to the app's exports folder and to the picked document if there is one. Progress and the
 * result go back to window functions through callJs, which runs on the UI thread.
 */
package com.dorterix.notepad.apkbuild;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dorterix.notepad.AssetDecryptor;
import com.dorterix.notepad.data.LastFolder;
import com.dorterix.notepad.provider.SimpleFileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApkBuilderBridge {
    /**
     * pickSaveLocation launches the document picker with this code, and onSaveLocationResult
     * handles the result that comes back for it.
     */
    public static final int REQ_SAVE_APK = 4206;                                                        // SAF requestCode

    private static final String TEMPLATE_ASSET = "apk/template.apk";
    private static final String KEYSTORE_ASSET = "apk/export_debug.keystore";
    /**
     * Tried when the keystore under apk/ cannot be opened.
     */
    private static final String KEYSTORE_ASSET_FALLBACK = "export_debug.keystore";
    private static final String OWN_KEY_ASSET = "apk/notepad.jks";                                      // key that SIGNS the exported books
    /**
     * The alias is passed to ApkSigner.loadKey together with OWN_KEY_PASSWORD when OWN_KEY_ASSET
     * opens.
     */
    private static final String OWN_KEY_ALIAS = "key0";
    private static final String OWN_KEY_PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER";
    private static final String APP_ICON_ASSET = "icons/app_icon.png";

    private final Activity activity;
    private final WebView webView;
    /**
     * Created lazily by edge() and stays null until edgeSpeak or edgePrefetch is called.
     */
    private EdgeTtsPlayer edge;

    /**
     * Holds the incoming chunks keyed by part name. append, begin and start's snapshot all lock on
     * this map.
     */
    private final Map<String, StringBuilder> parts = new HashMap<String, StringBuilder>();
    /**
     * Declared volatile because start sets it on the calling thread and the builder thread resets
     * it in its finally block.
     */
    private volatile boolean busy = false;
    /**
     * Set on the UI thread by onSaveLocationResult, then read and cleared by the builder thread. A
     * null value means the build writes only the in-app copy.
     */
    private volatile Uri chosenUri = null;

    public ApkBuilderBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /* ---------------- Edge neural voice via the shared EdgeTtsPlayer; results go back to JS */

    private EdgeTtsPlayer edge() {
        // Both callbacks pass their strings through JSONObject.quote, so any text becomes a valid
        // JS string literal. The window handler is checked first, so a page without that handler
        // does not throw.
        if (edge == null) edge = new EdgeTtsPlayer(activity, new EdgeTtsPlayer.Listener() {
            @Override
            public void onDone(final String duration) {
                callJs("window.onEdgeDone && window.onEdgeDone(" + JSONObject.quote(duration) + ")");
            }

            @Override
            public void onError(final String code, final String message) {
                callJs("window.onEdgeError && window.onEdgeError(" + JSONObject.quote(code)
                        + "," + JSONObject.quote(message) + ")");
            }
        });
        return edge;
    }

    @JavascriptInterface
    public void edgeSpeak(String text, String voice, String rate, float rateNum) {
        edge().speak(text, voice, rate, rateNum);
    }

    @JavascriptInterface
    public void edgePrefetch(String text, String voice, String rate, float rateNum) {
        edge().prefetch(text, voice, rate, rateNum);
    }

    @JavascriptInterface
    public void edgeStop() {
        // Stops only a player that already exists, so stopping does not create one.
        if (edge != null) edge.stop();
    }

    /* ---------------- SAF: where to save the APK -------------------------- */

    @JavascriptInterface
    public void pickSaveLocation(String defaultName) {
        // Clearing first means a cancelled or failed picker cannot leave an earlier document set
        // to be overwritten by the next build.
        chosenUri = null;
        // startActivityForResult runs on the UI thread, while JavaScript interface calls arrive on
        // a different thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent it = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    it.addCategory(Intent.CATEGORY_OPENABLE);
                    it.setType("application/vnd.android.package-archive");
                    // For example, "My Book.apk" is suggested as "My_Book.apk".
                    it.putExtra(Intent.EXTRA_TITLE, safeFileName(defaultName));
                    // The "apk" key pairs with LastFolder.remember in onSaveLocationResult.
                    LastFolder.applyInitial(activity, "apk", it);
                    activity.startActivityForResult(it, REQ_SAVE_APK);
                } catch (Exception ignore) {
                    // If no app handles the intent or the launch throws, the page gets false, the
                    // same as a cancel.
                    callJs("window.apkSaveLocationPicked && window.apkSaveLocationPicked(false)");
                }
            }
        });
    }

    /**
     * A cancel, a null intent or a missing URI clears the choice and reports false. Otherwise the
     * URI is kept for the next build, its folder is remembered, and true is reported.
     */
    public void onSaveLocationResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            chosenUri = null;
            callJs("window.apkSaveLocationPicked && window.apkSaveLocationPicked(false)");
            return;
        }
        chosenUri = data.getData();
        LastFolder.remember(activity, "apk", chosenUri);
        callJs("window.apkSaveLocationPicked && window.apkSaveLocationPicked(true)");
    }

    /* ---------------- template --------------------------------------------- */

    /** True, если шаблон есть в assets. */
    @JavascriptInterface
    public boolean templateAvailable() {
        // Only the plain assets are checked here. It does not try the AssetDecryptor route that
        // build uses through openAssetOrNull.
        InputStream in = null;
        try {
            in = activity.getAssets().open(TEMPLATE_ASSET);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            closeQuietly(in);
        }
    }

    /* ---------------- приём данных книги (parts) --------------------------- */

    @JavascriptInterface
    public void begin() {
        // Drops chunks left over from an earlier, unfinished send.
        synchronized (parts) {
            parts.clear();
        }
    }

    /**
     * Saves the sent icon to the files dir; build() falls back to it when no icon part arrives.
     */
    @JavascriptInterface
    public void saveApkIcon(String dataUri) {
        try {
            final byte[] b = decodeDataUri(dataUri);
            // Payloads under 32 bytes are dropped, and any icon cached earlier is kept.
            if (b == null || b.length < 32) return;
            final File dir = new File(activity.getFilesDir(), "apk_build");
            if (!dir.exists()) dir.mkdirs();
            final File out = new File(dir, "ic_launcher.png");
            // FileOutputStream truncates the file, so the newest icon replaces the older one.
            final FileOutputStream fos = new FileOutputStream(out);
            try {
                fos.write(b);
            } finally {
                fos.close();
            }
        } catch (Throwable ignore) {
            // non-fatal
        }
    }

    /** Reads the cached icon written by {@link #saveApkIcon}, or null. */
    private byte[] loadSavedApkIcon() {
        try {
            final File f = new File(new File(activity.getFilesDir(), "apk_build"), "ic_launcher.png");
            // Uses the same 32-byte floor as saveApkIcon, so a missing or tiny file gives null.
            if (!f.isFile() || f.length() < 32) return null;
            final FileInputStream fis = new FileInputStream(f);
            try {
                final java.io.ByteArrayOutputStream bo =
                        new java.io.ByteArrayOutputStream((int) f.length());
                final byte[] tmp = new byte[8192];
                int n;
                while ((n = fis.read(tmp)) >= 0) bo.write(tmp, 0, n);
                return bo.toByteArray();
            } finally {
                fis.close();
            }
        } catch (Throwable ignore) {
            return null;
        }
    }

    /**
     * Chunks with the same name are joined in call order, so the page can split a large string
     * across several calls. build reads only the config, content, options and icon parts.
     */
    @JavascriptInterface
    public void append(String name, String data) {
        synchronized (parts) {
            StringBuilder sb = parts.get(name);
            if (sb == null) {
                sb = new StringBuilder();
                parts.put(name, sb);
            }
            sb.append(data);
        }
    }

    /* ---------------- start: сборка в фоновом потоке ----------------------- */

    @JavascriptInterface
    public void start() {
        // A second start during a build is reported through done with the error "busy". It is not
        // queued.
        if (busy) {
            done(false, "busy", null);
            return;
        }
        final String configJson;
        final String contentJson;
        final String optionsJson;
        final String iconDataUri;
        // The snapshot and the clear happen under one lock, so chunks appended after this point go
        // to the next build. A part that never arrived becomes "" through text().
        synchronized (parts) {
            configJson = text("config");
            contentJson = text("content");
            optionsJson = text("options");
            iconDataUri = text("icon");
            parts.clear();
        }
        // busy is set before the thread starts, and the finally block resets it whether the build
        // succeeds or fails.
        busy = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    build(configJson, contentJson, optionsJson, iconDataUri);
                } catch (Throwable t) {
                    // Any failure, including a JSONException from a missing packageName or
                    // appName, reaches the page as done(false, "Type: message").
                    done(false, t.getClass().getSimpleName() + ": " + String.valueOf(t.getMessage()), null);
                } finally {
                    busy = false;
                }
            }
        }, "book-apk-builder").start();
    }

    /** Open chooser to share the exported APK (post-save flow). */
    @JavascriptInterface
    public void shareApk(final String fileName) {
        // The name goes through safeFileName again, which leaves the summary's fileName unchanged:
        // "My_Book.apk" stays "My_Book.apk". If the file does not exist, nothing happens.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    File out = new File(exportsDir(), safeFileName(fileName));
                    if (!out.exists()) return;
                    Uri uri = SimpleFileProvider.uriForFile(out);
                    Intent send = new Intent(Intent.ACTION_SEND);
                    send.setType("application/vnd.android.package-archive");
                    send.putExtra(Intent.EXTRA_STREAM, uri);
                    // The receiving app needs this grant to read the content URI.
                    send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(Intent.createChooser(send, "APK"));
                } catch (Exception ignore) {
                }
            }
        });
    }

    /* ---------------- собственно сборка ------------------------------------ */

    private void build(String configJson, String contentJson, String optionsJson, String iconDataUri)
            throws Exception {
        progress("read");
        // The three JSON parts are required. The icon part is optional.
        if (configJson.length() == 0 || contentJson.length() == 0 || optionsJson.length() == 0) {
            throw new IllegalStateException("book data was not received");
        }
        JSONObject options = new JSONObject(optionsJson);
        JSONObject config = new JSONObject(configJson);
        // A missing startPage is created so the password and cover edits below have an object to
        // write to.
        JSONObject sp = config.optJSONObject("startPage");
        if (sp == null) {
            sp = new JSONObject();
            config.put("startPage", sp);
        }
        // пароль стартовой страницы — только в SHA-256, открытый не уходит в файлы
        String plainPass = sp.optString("password", "");
        // The plain password is removed. passwordHash gets the hex digest only when
        // passwordEnabled is true and the password is non-empty. For example, passwordEnabled
        // false with "abc" stores "".
        sp.remove("password");
        sp.put("passwordHash",
                sp.optBoolean("passwordEnabled", false) && plainPass.length() > 0 ? sha256Hex(plainPass) : "");

        String imageSource = sp.optString("imageSource", "none");
        // The icon is resolved in order: the icon part, then the cached file, then
        // options.iconData unless that holds the "__SEPARATE__" marker.
        byte[] iconBytes = decodeDataUri(iconDataUri);
        boolean cachedIcon = false;
        if (iconBytes == null) {
            iconBytes = loadSavedApkIcon();   // icon cached earlier by saveApkIcon
            cachedIcon = iconBytes != null;
        }
        if (iconBytes == null) {
            String legacy = options.optString("iconData", "");
            if (legacy != null && legacy.length() > 0 && !"__SEPARATE__".equals(legacy)) {
                iconBytes = decodeDataUri(legacy);    // icon sent inline in the options
            }
        }
        // Records whether an explicit icon exists before the cover is considered. A gallery cover
        // becomes the launcher icon only when none does. A cached icon counts only when the
        // options mark the icon as sent separately, as one left by an earlier book does not.
        boolean separate = iconBytes != null
                && (!cachedIcon || "__SEPARATE__".equals(options.optString("iconData", "")));
        // "app-icon" embeds the app's own icon asset as the cover data URI and leaves iconBytes
        // unchanged.
        if ("app-icon".equals(imageSource)) {
            byte[] png = readAsset(APP_ICON_ASSET);
            if (png != null) sp.put("coverData", "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP));
        } else if ("gallery".equals(imageSource) && !separate) {
            // A cover that cannot be decoded leaves iconBytes as it was.
            byte[] g = decodeDataUri(sp.optString("coverData", ""));
            if (g != null) iconBytes = g;
        }

        BookApkBuilder.Request req = new BookApkBuilder.Request();

        // шрифты
        JSONArray warnings = new JSONArray();
        JSONArray fontsOut = new JSONArray();
        JSONArray fontNames = options.optJSONArray("fonts");
        JSONObject fontData = options.optJSONObject("fontData");
        // Records the zip names already taken, so two fonts cannot map to the same file.
        Set<String> used = new LinkedHashSet<String>();
        if (fontNames != null) {
            for (int i = 0; i < fontNames.length(); i++) {
                String name = fontNames.optString(i, "");
                if (name.length() == 0) continue;
                byte[] bytes = null;
                // Bytes come from options.fontData first, then from the bundled fonts/<name>
                // asset. A font found in neither place becomes a warning and is skipped; the build
                // does not fail.
                if (fontData != null && fontData.has(name)) {
                    bytes = decodeDataUri(fontData.optString(name, ""));
                }
                if (bytes == null) bytes = readAsset("fonts/" + name);
                if (bytes == null) {
                    warnings.put("font-missing:" + name);
                    continue;
                }
                String zipName = safeFontFile(name);
                while (used.contains(zipName)) zipName = "_" + zipName;
                used.add(zipName);
                req.fonts.put(zipName, bytes);
                JSONObject f = new JSONObject();
                f.put("name", name);
                f.put("file", zipName);
                fontsOut.put(f);
            }
        }
        // Replaces the config's fonts with name-to-file pairs for the fonts actually packed.
        config.put("fonts", fontsOut);

        // getString throws if packageName or appName is missing, which aborts the build. The other
        // fields fall back to the defaults shown.
        req.packageName = options.getString("packageName");
        req.versionName = options.optString("versionName", "1.0");
        req.versionCode = options.optInt("versionCode", 1);
        req.minSdk = options.optInt("minSdk", 24);
        req.targetSdk = options.optInt("targetSdk", 34);
        req.internet = options.optBoolean("internet", true);
        req.appName = options.getString("appName");
        // The config is serialized after the password, cover and font edits, so the packed config
        // includes them.
        req.configJson = config.toString();
        req.contentJson = contentJson;

        // A final copy so the anonymous IconSource below can capture it.
        final byte[] iconBytes0 = iconBytes;
        if (iconBytes0 != null) {
            // cache the icon in the files dir for later builds
            try {
                final File iconDir = new File(activity.getFilesDir(), "apk_build");
                if (!iconDir.exists()) iconDir.mkdirs();
                final File iconFile = new File(iconDir, "ic_launcher.png");
                final FileOutputStream fos = new FileOutputStream(iconFile);
                try { fos.write(iconBytes0); } finally { fos.close(); }
            } catch (Throwable ignore) {
                // non-fatal
            }
            // Renders the icon on demand for each size and adaptive flag the builder asks for.
            // squarePng returns null for bytes it cannot decode.
            req.icon = new BookApkBuilder.IconSource() {
                @Override
                public byte[] png(int sizePx, boolean adaptive) {
                    return squarePng(iconBytes0, sizePx, adaptive);
                }
            };
        }

        progress("sign");
        // The key is tried in order: notepad.jks with its alias and password, then
        // export_debug.keystore under apk/, then at the asset root. Each load failure becomes a
        // warning, and if no key loads the build fails.
        ApkSigner.Key signKey = null;
        String signSource = "";
        InputStream jks = openAssetOrNull(OWN_KEY_ASSET);            // сперва свой ключ нотепада
        if (jks != null) {
            try {
                signKey = ApkSigner.loadKey(jks, OWN_KEY_ALIAS, OWN_KEY_PASSWORD);
                signSource = "notepad.jks";
            } catch (Exception e) {
                warnings.put("own-key-failed:" + e.getMessage());
            }
        }
        if (signKey == null) {
            // фолбэк — бандлированный ключ шаблона
            InputStream keystoreIn = openAssetOrNull(KEYSTORE_ASSET);
            if (keystoreIn == null) keystoreIn = openAssetOrNull(KEYSTORE_ASSET_FALLBACK);
            if (keystoreIn != null) {
                try {
                    signKey = ApkSigner.loadKey(keystoreIn);
                    signSource = "export_debug.keystore";
                } catch (Exception e) {
                    warnings.put("asset-key-failed:" + e.getMessage());
                }
            }
        }
        if (signKey == null) {
            throw new IllegalStateException(
                    "no signing key found in assets/apk (expected export_debug.keystore)");
        }

        // The template is opened only after a key is found, so a missing key is reported before a
        // missing template.
        InputStream template = openAssetOrNull(TEMPLATE_ASSET);
        if (template == null) throw new IllegalStateException("assets/" + TEMPLATE_ASSET + " not found");

        progress("pack");
        BookApkBuilder.Result result;
        try {
            result = BookApkBuilder.build(template, req, signKey);
        } finally {
            // The template stream is closed even when BookApkBuilder.build throws.
            closeQuietly(template);
        }

        progress("save");

        // копия в пределах приложения — она же путь «поделиться»
        File outFile = new File(exportsDir(), safeFileName(options.optString("fileName", req.appName)));
        FileOutputStream fos = new FileOutputStream(outFile);
        try {
            fos.write(result.apk);
        } finally {
            fos.close();
        }

        String savedName = "";
        boolean savedToPicked = false;
        // chosenUri is read once into a local, so the value checked is the value used.
        Uri target = chosenUri;
        if (target != null) {
            try {
                // Mode "wt" truncates the document, so a shorter APK leaves no trailing bytes from
                // an older file.
                OutputStream os = activity.getContentResolver().openOutputStream(target, "wt");
                if (os == null) throw new IOException("cannot open the chosen file");
                try {
                    os.write(result.apk);
                    os.flush();
                } finally {
                    os.close();
                }
                savedToPicked = true;
                savedName = displayName(target);
            } catch (Exception e) {
                warnings.put("save-failed:" + e.getMessage());
            }
            chosenUri = null;     // один пикер — одна перезапись
        }

        // Sent to the page as the third argument of apkExportDone.
        JSONObject summary = new JSONObject();
        summary.put("savedToChosen", savedToPicked);
        summary.put("savedName", savedName);
        summary.put("fileName", outFile.getName());
        summary.put("size", result.apk.length);
        summary.put("iconsReplaced", result.iconsReplaced);
        // диагностика иконки: затребована ли, байты какого размера
        summary.put("iconWanted", iconBytes != null);
        summary.put("iconBytesLen", iconBytes != null ? iconBytes.length : 0);
        summary.put("adaptiveConverted", result.adaptiveConverted);
        summary.put("signedWith", signSource);
        summary.put("internetPresent", result.manifest.internetPresent);
        summary.put("internetRemoved", result.manifest.internetRemoved);
        summary.put("warnings", warnings);
        done(true, "", summary);
    }

    /**
     * Stages are reported in the order read, sign, pack, save.
     */
    private void progress(String stage) {
        callJs("window.apkExportProgress && window.apkExportProgress(" + JSONObject.quote(stage) + ")");
    }

    /**
     * The summary is inlined as a JSON literal, or as null when absent. The error text is quoted.
     */
    private void done(boolean ok, String error, JSONObject summary) {
        String summaryStr = summary == null ? "null" : summary.toString();
        callJs("window.apkExportDone && window.apkExportDone(" + ok + "," + JSONObject.quote(error) + "," + summaryStr + ")");
    }

    /**
     * WebView methods are called on the UI thread, so every callback is posted there. Exceptions
     * during evaluation are swallowed.
     */
    private void callJs(final String js) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    webView.evaluateJavascript(js, null);
                } catch (Exception ignore) {
                }
            }
        });
    }

    /**
     * Returns "" for a null cursor, no row, a null name or any query error.
     */
    private String displayName(Uri uri) {
        Cursor c = null;
        try {
            c = activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (c != null && c.moveToFirst()) {
                String name = c.getString(0);
                return name == null ? "" : name;
            }
        } catch (Exception ignore) {
        } finally {
            if (c != null) c.close();
        }
        return "";
    }

    /* ---------------- helpers ----------------------------------------------- */

    private String text(String name) {
        // Not synchronized itself. Its only callers run inside start's lock on parts.
        StringBuilder sb = parts.get(name);
        return sb == null ? "" : sb.toString();
    }

    /**
     * files/exports is created on demand. It is shared by build, which writes there, and shareApk,
     * which reads from it.
     */
    private File exportsDir() {
        File dir = new File(activity.getFilesDir(), "exports");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * For example, "  Tale #2.APK" is trimmed, loses its case-insensitive ".apk", and has its
     * space and "#" replaced, giving "Tale__2.apk". The base is capped at 60 characters, and an
     * empty base becomes "book.apk".
     */
    private static String safeFileName(String name) {
        String n = name == null ? "" : name.trim();
        if (n.toLowerCase(java.util.Locale.US).endsWith(".apk")) n = n.substring(0, n.length() - 4);
        n = n.replaceAll("[^\\p{L}\\p{N}_\\-]", "_");
        if (n.length() == 0) n = "book";
        if (n.length() > 60) n = n.substring(0, 60);
        return n + ".apk";
    }

    /** Имя файла шрифта в APK, с сохранённым расширением (по умолчанию .ttf). */
    private static String safeFontFile(String name) {
        String lower = name.toLowerCase(java.util.Locale.US);
        String ext = ".ttf";
        String base = name;
        String[] known = {".ttf", ".otf", ".woff2", ".woff"};
        for (int k = 0; k < known.length; k++) {
            if (lower.endsWith(known[k])) {
                ext = known[k];
                base = name.substring(0, name.length() - known[k].length());
                break;
            }
        }
        // Unlike safeFileName, only ASCII letters and digits are kept. The extension comes out
        // lower case, so "Roboto Bold.OTF" becomes "Roboto_Bold.otf".
        base = base.replaceAll("[^A-Za-z0-9_\\-]", "_");
        if (base.length() == 0) base = "font";
        return base + ext;
    }

    /**
     * Hashes the UTF-8 bytes and returns 64 lower-case hex characters.
     */
    private static String sha256Hex(String s) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] d = md.digest(s.getBytes("UTF-8"));
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < d.length; i++) out.append(String.format(java.util.Locale.US, "%02x", d[i]));
        return out.toString();
    }

    /**
     * Everything after the first comma of a data URI is decoded, and its media type is ignored.
     * Bare Base64 is also accepted. Anything else, or any decode error, gives null.
     */
    private static byte[] decodeDataUri(String uri) {
        if (uri == null) return null;
        uri = uri.trim();
        if (uri.length() == 0) return null;
        try {
            if (uri.startsWith("data:")) {
                int comma = uri.indexOf(',');
                if (comma < 0) return null;
                String body = uri.substring(comma + 1);
                // Base64.decode throws IllegalArgumentException on bad input, which is caught
                // below and returns null.
                byte[] b = Base64.decode(body, Base64.DEFAULT);
                // empty result: retry as URL-safe Base64
                if (b == null || b.length == 0) b = Base64.decode(body, Base64.URL_SAFE);
                return (b != null && b.length > 0) ? b : null;
            }
            // Bare strings of 64 characters or fewer return null, so short values such as
            // "__SEPARATE__" are not decoded.
            if (uri.length() > 64 && uri.matches("^[A-Za-z0-9+/=\r\n_-]+$")) {
                byte[] b = Base64.decode(uri, Base64.DEFAULT);
                if (b != null && b.length > 0) return b;
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    /** Fits the image into a white sizePx square; for the adaptive foreground it is clipped to a circle. */
    private static byte[] squarePng(byte[] src, int sizePx, boolean adaptiveForeground) {
        if (src == null || src.length < 8 || sizePx < 1) return null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // inScaled false keeps the native pixel size without density scaling.
            o.inScaled = false;
            Bitmap in = BitmapFactory.decodeByteArray(src, 0, src.length, o);
            // If decoding with the chosen options fails, it is retried with default options.
            if (in == null) in = BitmapFactory.decodeByteArray(src, 0, src.length);
            if (in == null) return null;
            int iw = in.getWidth();
            int ih = in.getHeight();
            if (iw < 1 || ih < 1) return null;

            // Scales the image to fit. For example, a 200x100 image in 48 px gives s = 0.24, a
            // 48x24 image and oy = 12, so it is centred with white bands above and below.
            float sx = sizePx / (float) iw;
            float sy = sizePx / (float) ih;
            float s = Math.min(sx, sy);
            int tw = Math.max(1, Math.round(iw * s));
            int th = Math.max(1, Math.round(ih * s));
            int ox = (sizePx - tw) / 2;
            int oy = (sizePx - th) / 2;

            Bitmap out = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(out);
            c.drawColor(Color.WHITE);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            c.drawBitmap(in, null, new Rect(ox, oy, ox + tw, oy + th), p);
            // A second white canvas is clipped to a disc of radius sizePx/2 before the square is
            // drawn, so the corners stay white.
            if (adaptiveForeground) {
                Bitmap circ = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
                Canvas c2 = new Canvas(circ);
                c2.drawColor(Color.WHITE);
                Path disc = new Path();
                float r = sizePx / 2.0f;
                disc.addCircle(r, r, r, Path.Direction.CW);
                c2.clipPath(disc);
                c2.drawBitmap(out, 0, 0, p);
                out = circ;
            }
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            if (!out.compress(Bitmap.CompressFormat.PNG, 100, os)) return null;
            byte[] png = os.toByteArray();
            // Output of 32 bytes or fewer is treated as a failure.
            return (png == null || png.length <= 32) ? null : png;
        } catch (Throwable ignore) {
            return null;
        }
    }

    /**
     * Tries the plain asset first, then AssetDecryptor.openDecrypted for the same path. It returns
     * null if both fail, and the caller closes the stream.
     */
    private InputStream openAssetOrNull(String path) {
        try {
            return activity.getAssets().open(path);
        } catch (Exception ignore) {
        }
        try {
            return new AssetDecryptor(activity).openDecrypted(path);
        } catch (Exception ignore) {
        }
        return null;
    }

    /**
     * Reads the whole asset into memory. A missing asset or a read error gives null, and the
     * stream is always closed.
     */
    private byte[] readAsset(String path) {
        InputStream in = openAssetOrNull(path);
        if (in == null) return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Accepts null and ignores close errors, so it can be used in finally blocks.
     */
    private static void closeQuietly(InputStream in) {
        if (in == null) return;
        try {
            in.close();
        } catch (Exception ignore) {
        }
    }
}
