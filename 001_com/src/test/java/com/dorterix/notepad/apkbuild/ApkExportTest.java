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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ApkExportTest extends AppTestBase {

    private static final String CONTENT =
            "[{\"id\":1,\"title\":\"One\",\"content\":\"<b>first</b>\"},{\"id\":2,\"title\":\"Two\",\"content\":\"second\"}]";

    private ApkBuilderBridge builder() {
        return (ApkBuilderBridge) web.interfaces.get("ApkBuilderBridge");
    }

    private void send(ApkBuilderBridge b, String packageName, boolean internet) throws Exception {
        sendWithoutIcon(b, packageName, internet);
        b.append("icon", icon());
    }

    private void sendWithoutIcon(ApkBuilderBridge b, String packageName, boolean internet) {
        b.begin();
        b.append("config", "{\"startPage\":{\"passwordEnabled\":true,\"password\":\"secret\"}}");
        b.append("content", CONTENT.substring(0, 20));
        b.append("content", CONTENT.substring(20));
        b.append("options", "{\"packageName\":\"" + packageName + "\",\"appName\":\"My Book\","
                + "\"fileName\":\"my-book\",\"minSdk\":24,\"targetSdk\":33,\"internet\":" + internet + "}");
    }

    private String icon() throws Exception {
        try (InputStream in = activity.getAssets().open("icons/app_icon.png")) {
            return "data:image/png;base64," + Base64.encodeToString(in.readAllBytes(), Base64.NO_WRAP);
        }
    }

    @Test
    public void exportsSignedBookApkAndSavesToPickedPlace() throws Exception {
        ApkBuilderBridge b = builder();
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
        String done = awaitScript("apkExportDone(");
        assertTrue(done, done.contains("apkExportDone(true,\"\","));
        assertTrue(web.scripts.stream().anyMatch(s -> s.contains("apkExportProgress(\"sign\")")));
        JSONObject summary = new JSONObject(done.substring(done.indexOf('{'), done.lastIndexOf('}') + 1));
        assertTrue(summary.getBoolean("savedToChosen"));
        assertTrue(summary.getInt("iconsReplaced") > 0);
        assertTrue(summary.getBoolean("internetRemoved"));

        File apk = new File(activity.getFilesDir(), "exports/my-book.apk");
        assertArrayEquals(Files.readAllBytes(apk.toPath()), saved.toByteArray());
        String verified = run("apksigner", "verify", "--verbose", "--min-sdk-version", "21", apk.getPath());
        assertTrue(verified, verified.contains("Verified using v1 scheme (JAR signing): true"));
        assertTrue(verified, verified.contains("Verified using v2 scheme (APK Signature Scheme v2): true"));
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
            assertEquals("2bb80d537b1da3e38bd30361aa855686bde0eacd7162fef6a25fe97bf527a25b", start.getString("passwordHash"));
            assertFalse(start.has("password"));
            assertEquals(CONTENT, read(zip, "assets/book/content.json"));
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
        b.start();
        assertTrue(web.scripts.contains("window.apkExportDone && window.apkExportDone(false,\"busy\",null)"));
        awaitScript("apkExportDone(true,");
        send(b, "1bad", true);
        b.start();
        awaitScript("apkExportDone(false,\"IllegalArgumentException: invalid package name: 1bad\",null)");
    }

    @Test
    public void savedIconStandsInAndTheExportIsShared() throws Exception {
        ApkBuilderBridge b = builder();
        assertTrue(b.templateAvailable());
        sendWithoutIcon(b, "com.example.plain", true);
        b.start();
        String done = awaitScript("apkExportDone(true,");
        assertTrue(done, done.contains("\"iconsReplaced\":0"));
        b.saveApkIcon(icon());
        sendWithoutIcon(b, "com.example.iconic", true);
        web.scripts.clear();
        b.start();
        done = awaitScript("apkExportDone(true,");
        assertFalse(done, done.contains("\"iconsReplaced\":0"));

        b.shareApk("missing");
        b.shareApk("my-book");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/vnd.android.package-archive", share.getType());
        assertEquals("content://com.dorterix.notepad.fileprovider/my-book.apk",
                share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static String read(ZipFile zip, String name) throws Exception {
        return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
    }
}
