/*
 * Tests exporting notes as a standalone book APK. ApkBuilderBridge receives its input in pieces:
 * begin(), then append() for config, content (which may arrive in several chunks), options and an
 * optional icon. After that, start() builds from a template APK, signs the result and reports
 * through apkExportProgress and apkExportDone scripts, whose text the tests wait for. The outputs
 * are checked with the apksigner and aapt command-line tools through run, by reading entries
 * straight from the zip, and by calling BookApkBuilder.build directly on tiny templates that aapt
 * packs from chosen res files. Those tools and /usr/share/android-framework-res/framework-res.apk
 * must be present on the test machine.
 */
package com.dorterix.notepad.apkbuild;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.dorterix.notepad.AppTestBase;

import org.json.JSONObject;
import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

public class ApkExportTest extends AppTestBase {

    /**
     * Two notes as JSON text; it is sent in two chunks split at character 20, so the builder has
     * to join content chunks before use, and the APK must still carry this exact text.
     */
    private static final String CONTENT =
            "[{\"id\":1,\"title\":\"One\",\"content\":\"<b>first</b>\"},{\"id\":2,\"title\":\"Two\",\"content\":\"second\"}]";

    private ApkBuilderBridge builder() {
        return (ApkBuilderBridge) web.interfaces.get("ApkBuilderBridge");
    }

    /**
     * Sends one complete export request, with the icon appended last as a PNG data URI.
     */
    private void send(ApkBuilderBridge b, String packageName, boolean internet) throws Exception {
        sendWithoutIcon(b, packageName, internet);
        b.append("icon", icon());
    }

    /**
     * Sends everything except the icon, in the order begin, config, content in two chunks, then
     * options. The config asks for a password-protected start page with the password in plain
     * text, which the export has to replace with a hash.
     */
    private void sendWithoutIcon(ApkBuilderBridge b, String packageName, boolean internet) {
        b.begin();
        b.append("config", "{\"startPage\":{\"passwordEnabled\":true,\"password\":\"secret\"}}");
        b.append("content", CONTENT.substring(0, 20));
        b.append("content", CONTENT.substring(20));
        b.append("options", "{\"packageName\":\"" + packageName + "\",\"appName\":\"My Book\","
                + "\"fileName\":\"my-book\",\"minSdk\":24,\"targetSdk\":33,\"internet\":" + internet + "}");
    }

    private String icon() throws Exception {
        // NO_WRAP keeps line breaks out of the base64 data URI.
        return "data:image/png;base64," + Base64.encodeToString(iconPng(), Base64.NO_WRAP);
    }

    private byte[] iconPng() throws Exception {
        try (InputStream in = activity.getAssets().open("icons/app_icon.png")) {
            return in.readAllBytes();
        }
    }

    @Test
    public void exportsSignedBookApkAndSavesToPickedPlace() throws Exception {
        ApkBuilderBridge b = builder();
        // The save picker is answered before the build: idling the main looper lets the
        // CREATE_DOCUMENT intent start, and the result hands back a content URI whose output
        // stream is an in-memory buffer.
        b.pickSaveLocation("my-book");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        Uri target = Uri.parse("content://saf.test/document/my-book.apk");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(target, saved);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(target));

        send(b, "com.example.book", false);
        b.start();
        // The done script carries success, an empty error string and a JSON summary, which is cut
        // out between the first { and the last }.
        String done = awaitScript("apkExportDone(");
        assertTrue(done, done.contains("apkExportDone(true,\"\","));
        assertTrue(web.scripts.stream().anyMatch(s -> s.contains("apkExportProgress(\"sign\")")));
        JSONObject summary = new JSONObject(done.substring(done.indexOf('{'), done.lastIndexOf('}') + 1));
        assertTrue(summary.getBoolean("savedToChosen"));
        assertTrue(summary.getInt("iconsReplaced") > 0);
        // internetRemoved follows from internet:false in the options, and the badging below
        // confirms that no INTERNET permission is left.
        assertTrue(summary.getBoolean("internetRemoved"));

        File apk = new File(activity.getFilesDir(), "exports/my-book.apk");
        // The copy kept under files/exports and the copy written to the picked URI must be
        // identical.
        assertArrayEquals(Files.readAllBytes(apk.toPath()), saved.toByteArray());
        // apksigner must accept both the v1 JAR signature and the v2 scheme signature for devices
        // down to API 21.
        String verified = run("apksigner", "verify", "--verbose", "--min-sdk-version", "21", apk.getPath());
        assertTrue(verified, verified.contains("Verified using v1 scheme (JAR signing): true"));
        assertTrue(verified, verified.contains("Verified using v2 scheme (APK Signature Scheme v2): true"));
        // aapt badging shows the manifest patched with the package name, label and SDK levels from
        // the options, with BookActivity from the template as the launch activity.
        String badging = run("aapt", "dump", "badging", apk.getPath());
        assertTrue(badging, badging.contains("package: name='com.example.book'"));
        assertTrue(badging, badging.contains("application-label:'My Book'"));
        assertTrue(badging, badging.contains("sdkVersion:'24'"));
        assertTrue(badging, badging.contains("targetSdkVersion:'33'"));
        assertFalse(badging, badging.contains("android.permission.INTERNET"));
        assertTrue(badging, badging.contains("launchable-activity: name='com.dorterix.notepad.bookviewer.BookActivity'"));

        try (ZipFile zip = new ZipFile(apk)) {
            JSONObject start = new JSONObject(read(zip, "assets/book/config.json")).getJSONObject("startPage");
            // SHA-256 of "secret", which the book's Bridge.sha256 gives too (BookActivityTest)
            assertEquals("2bb1b87d13acad6621975845e70f331de99e587ba9d7a8235e210fccde5a0411", start.getString("passwordHash"));
            // Only the hash reaches config.json; the plain password key is removed.
            assertFalse(start.has("password"));
            assertEquals(CONTENT, read(zip, "assets/book/content.json"));
            // The xxxhdpi launcher icon must differ from the one in the template unpacked under
            // the decrypted asset cache, which shows that the sent icon replaced it.
            byte[] icon = zip.getInputStream(zip.getEntry("res/mipmap-xxxhdpi-v4/ic_launcher.png")).readAllBytes();
            try (ZipFile template = new ZipFile(activity.getCacheDir() + "/decrypted_assets/apk/template.apk")) {
                ZipEntry old = template.getEntry("res/mipmap-xxxhdpi-v4/ic_launcher.png");
                assertFalse(java.util.Arrays.equals(template.getInputStream(old).readAllBytes(), icon));
            }
        }
    }

    @Test
    public void secondStartIsBusyAndBadPackageFails() throws Exception {
        ApkBuilderBridge b = builder();
        send(b, "com.example.other", true);
        b.start();
        // A second start while the first build is still running fails at once with the "busy"
        // error and a null summary, and the first build still completes.
        b.start();
        assertTrue(web.scripts.contains("window.apkExportDone && window.apkExportDone(false,\"busy\",null)"));
        awaitScript("apkExportDone(true,");
        // A package name starting with a digit is rejected; the error text is the exception's
        // class name followed by its message.
        send(b, "1bad", true);
        b.start();
        awaitScript("apkExportDone(false,\"IllegalArgumentException: invalid package name: 1bad\",null)");
    }

    @Test
    public void savedIconStandsInAndTheExportIsShared() throws Exception {
        ApkBuilderBridge b = builder();
        assertTrue(b.templateAvailable());
        // With no icon sent and none saved yet, the build replaces no icons (iconsReplaced is 0).
        sendWithoutIcon(b, "com.example.plain", true);
        b.start();
        String done = awaitScript("apkExportDone(true,");
        assertTrue(done, done.contains("\"iconsReplaced\":0"));
        // The saved icon is used by later builds that send none, so the next export reports
        // replaced icons without an icon chunk.
        b.saveApkIcon(icon());
        sendWithoutIcon(b, "com.example.iconic", true);
        // Clearing the script log before each start keeps awaitScript from matching the previous
        // build's done call.
        web.scripts.clear();
        b.start();
        done = awaitScript("apkExportDone(true,");
        assertFalse(done, done.contains("\"iconsReplaced\":0"));
        // the next book's gallery cover wins over the icon cached by the build before
        ByteArrayOutputStream cover = new ByteArrayOutputStream();
        // The summary's iconBytesLen must equal this 64x64 PNG's byte count, so the gallery cover
        // bytes from the config become the icon as given.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", cover);
        b.begin();
        b.append("config", "{\"startPage\":{\"imageSource\":\"gallery\",\"coverData\":\"data:image/png;base64,"
                + Base64.encodeToString(cover.toByteArray(), Base64.NO_WRAP) + "\"}}");
        b.append("content", CONTENT);
        // These options leave out minSdk, targetSdk and internet, and the build must still
        // succeed.
        b.append("options", "{\"packageName\":\"com.example.cover\",\"appName\":\"Cover\",\"fileName\":\"cover\"}");
        web.scripts.clear();
        b.start();
        done = awaitScript("apkExportDone(true,");
        assertTrue(done, done.contains("\"iconBytesLen\":" + cover.size()));

        // Sharing a name that has no export starts nothing. Sharing my-book, written by the
        // earlier builds here, starts one chooser around an intent carrying the APK MIME type and
        // a FileProvider URI; the final null shows no other activity was started.
        b.shareApk("missing");
        b.shareApk("my-book");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/vnd.android.package-archive", share.getType());
        assertEquals("content://com.dorterix.notepad.fileprovider/my-book.apk",
                share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void iconsChangeWhileEveryOtherResourceOfTheTemplateStays() throws Exception {
        byte[] png = iconPng();
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        // A 48x48 JPEG stored under a .jpg launcher icon name in the template.
        ImageIO.write(new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        // a drawable that is XML in its first config and a bitmap in a later one, and a jpg icon
        File out = build(template(Map.of("drawable/bg.xml", "<shape xmlns:android=\"http://schemas.android.com/apk/res/android\"/>".getBytes(StandardCharsets.UTF_8),
                "drawable-hdpi/bg.png", png, "mipmap-hdpi/ic_launcher.jpg", jpg.toByteArray())), png);
        // resourcesOf also fails if the resource table names any res file that is missing from the
        // APK.
        String table = resourcesOf(out);
        assertTrue(table, table.contains("\"res/drawable/bg.xml\""));
        try (ZipFile zip = new ZipFile(out)) {
            // The .jpg-named launcher entry now holds the PNG bytes from the icon supplier, and
            // bg.xml keeps its path in the table.
            assertArrayEquals(png, zip.getInputStream(zip.getEntry("res/mipmap-hdpi-v4/ic_launcher.jpg")).readAllBytes());
        }
        // an entry only in a later config of a bitmap type
        out = build(template(Map.of("mipmap-mdpi/ic_launcher.png", png, "mipmap-hdpi/ic_launcher.png", png,
                "mipmap-hdpi/extra.png", png)), png);
        // mipmap/extra exists only in the hdpi config and must still appear in the table, as a
        // t=0x03 entry whose file is packed.
        assertTrue(resourcesOf(out).contains("mipmap/extra: t=0x03"));
    }

    /** An APK that aapt packs from the given res files, with the manifest the builder patches. */
    private static File template(Map<String, byte[]> res) throws Exception {
        File dir = Files.createTempDirectory("template").toFile();
        // The icon attribute points at @mipmap/ic_launcher, so the ic_launcher files in res are
        // the launcher icons of this template.
        Files.writeString(new File(dir, "AndroidManifest.xml").toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.example.t\"><uses-sdk android:minSdkVersion=\"21\" android:targetSdkVersion=\"30\"/>"
                + "<application android:label=\"T\" android:icon=\"@mipmap/ic_launcher\"/></manifest>");
        for (Map.Entry<String, byte[]> f : res.entrySet()) {
            File file = new File(dir, "res/" + f.getKey());
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), f.getValue());
        }
        // aapt links against framework-res.apk at a fixed host path; the test fails if aapt or
        // that file is missing.
        run("aapt", "package", "-M", dir + "/AndroidManifest.xml", "-S", dir + "/res",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", dir + "/template.apk");
        return new File(dir, "template.apk");
    }

    /**
     * Calls BookApkBuilder.build directly with a fixed package name, empty config and content, and
     * the app's debug export keystore, then writes the result beside the template as book.apk.
     */
    private File build(File template, byte[] icon) throws Exception {
        BookApkBuilder.Request req = new BookApkBuilder.Request();
        req.packageName = "com.example.book";
        req.appName = "Book";
        req.configJson = "{}";
        req.contentJson = "[]";
        // The supplier ignores size and round and returns the same bytes for every icon slot.
        req.icon = (size, round) -> icon;
        BookApkBuilder.Result result = BookApkBuilder.build(new FileInputStream(template), req,
                ApkSigner.loadKey(activity.getAssets().open("apk/export_debug.keystore")));
        File out = new File(template.getParent(), "book.apk");
        Files.write(out.toPath(), result.apk);
        return out;
    }

    /** The resource table of an APK, after checking that each file it names is in the APK. */
    private static String resourcesOf(File apk) throws Exception {
        String table = run("aapt", "dump", "--values", "resources", apk.getPath());
        try (ZipFile zip = new ZipFile(apk)) {
            // Each quoted res/ path in the dump must exist as an entry in the zip.
            Matcher path = Pattern.compile("\"(res/[^\"]+)\"").matcher(table);
            while (path.find()) assertTrue(path.group(1), zip.getEntry(path.group(1)) != null);
        }
        return table;
    }

    private static String read(ZipFile zip, String name) throws Exception {
        // getEntry returns null for a missing name, so a missing entry fails here instead of being
        // read as empty text.
        return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
    }
}
