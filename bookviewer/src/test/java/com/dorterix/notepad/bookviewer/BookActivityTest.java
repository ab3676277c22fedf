/*
 * Robolectric tests that drive BookActivity through the object its web view registers as "Bridge".
 * They check the effects on the page, the window, preferences, started intents, the clipboard,
 * toasts and the text-to-speech shadow. start builds a new activity before each test and takes the
 * BookWebView as the first child of the content view. Callbacks to the page are checked as the
 * last evaluated JavaScript string, and intents as the next started activity.
 */
package com.dorterix.notepad.bookviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class BookActivityTest {
    /** What the notepad's book builder stores as passwordHash for the password "secret" (ApkExportTest). */
    private static final String SECRET_HASH = "2bb1b87d13acad6621975845e70f331de99e587ba9d7a8235e210fccde5a0411";

    /**
     * Set again by start before every test.
     */
    private BookActivity activity;
    private ShadowWebView web;
    private BookBridge bridge;

    @Before
    public void start() {
        // setup runs the whole create, start and resume cycle, so the page is loaded and the
        // bridge registered before any test body.
        activity = Robolectric.buildActivity(BookActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        web = shadowOf((BookWebView) content.getChildAt(0));
        bridge = (BookBridge) web.getJavascriptInterface("Bridge");
    }

    @Test
    public void opensTheBookPageWithBridge() {
        // The page is the bundled asset and not a network URL.
        assertEquals("file:///android_asset/book/index.html", web.getLastLoadedUrl());
        assertTrue(bridge != null);
        // a script inside a note reads no other local file
        ViewGroup content = activity.findViewById(android.R.id.content);
        android.webkit.WebSettings settings = ((BookWebView) content.getChildAt(0)).getSettings();
        assertFalse(settings.getAllowFileAccessFromFileURLs());
        assertFalse(settings.getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void readAssetServesOnlyTheBookFolder() {
        // A file under book/ comes back as text. A file outside it, and a path that steps out with
        // .. even if it steps back in, give an empty string.
        assertTrue(bridge.readAsset("book/index.html").contains("Bridge.readAsset('book/content.json')"));
        assertEquals("", bridge.readAsset("AndroidManifest.xml"));
        assertEquals("", bridge.readAsset("book/../book/index.html"));
    }

    @Test
    public void preferencesAreSetReadAndRemovedByPrefix() {
        // removePrefix drops every key that starts with the prefix and keeps the others. A missing
        // key read with a null default gives null.
        bridge.setPref("page.1", "a");
        bridge.setPref("page.2", "b");
        bridge.setPref("theme", "dark");
        assertEquals("a", bridge.getPref("page.1", null));
        bridge.removePrefix("page.");
        assertNull(bridge.getPref("page.2", null));
        assertEquals("dark", bridge.getPref("theme", null));
        bridge.removePref("theme");
        assertNull(bridge.getPref("theme", null));
    }

    @Test
    public void backPressFinishesOnlyWhenThePageDidNotHandleIt() {
        // Back is first offered to the page as a script; the callback's "1" means the page handled
        // it and the activity stays, while "0" lets it finish.
        activity.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void templateApkHoldsDexManifestAndPage() throws Exception {
        // The path is relative to the test's working directory, so the template must already be
        // built when this runs.
        File template = new File("target/template.apk");
        try (ZipFile zip = new ZipFile(template)) {
            assertTrue(zip.getEntry("classes.dex").getSize() > 0);
            assertTrue(zip.getEntry("assets/book/index.html") != null);
        }
        // Needs aapt on the PATH; error output is merged into the text, so a failure shows in each
        // assertion message.
        Process p = new ProcessBuilder("aapt", "dump", "badging", template.getPath()).redirectErrorStream(true).start();
        String badging;
        try (InputStream in = p.getInputStream()) {
            badging = new String(in.readAllBytes(), "UTF-8");
        }
        assertTrue(badging, badging.contains("package: name='com.dorterix.notepad.bookviewer'"));
        assertTrue(badging, badging.contains("sdkVersion:'24'"));
        assertTrue(badging, badging.contains("targetSdkVersion:'34'"));
        assertTrue(badging, badging.contains("application-label:'Book'"));
        assertTrue(badging, badging.contains("uses-permission: name='android.permission.INTERNET'"));
        assertTrue(badging, badging.contains("launchable-activity: name='com.dorterix.notepad.bookviewer.BookActivity'"));
    }

    @Test
    public void deviceReadAloudSpeaksOnceTheEngineIsReady() {
        // Speaking before ttsInit is refused at once with onTtsError for that id.
        bridge.ttsSpeak("early", "too soon", 1f);
        assertEquals("window.onTtsError && window.onTtsError('early')", web.getLastEvaluatedJavascript());
        Locale fa = new Locale("fa");
        // The shadow engine gets one fa language and one male voice, so a male voice exists and no
        // female one.
        ShadowTextToSpeech.addLanguageAvailability(fa);
        Voice male = new Voice("fa-ir-x-male", fa, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, Collections.emptySet());
        ShadowTextToSpeech.addVoice(male);
        bridge.ttsInit();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        ShadowTextToSpeech engine = shadowOf(tts);
        // The init callback is fired by hand; success reaches the page as onTtsReady(true).
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("window.onTtsReady && window.onTtsReady(true)", web.getLastEvaluatedJavascript());

        assertTrue(bridge.ttsSetGender("male"));
        // The expected numbers show factor 5 held at 300 and 0.1 raised to 30 as engine rates.
        // Pitch stays 100 while a voice of the asked gender exists.
        bridge.ttsSpeak("u1", "first", 5f);
        // ttsSpeak flushes the queue, and ttsEnqueue adds to it.
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine.getQueueMode());
        assertEquals(male, engine.getCurrentVoice());
        assertEquals(300, engineParam(tts, "rate"));
        assertEquals(100, engineParam(tts, "pitch"));
        bridge.ttsEnqueue("u2", "second", 1f);
        assertEquals(TextToSpeech.QUEUE_ADD, engine.getQueueMode());
        // No female voice: the pitch goes up instead
        assertFalse(bridge.ttsSetGender("female"));
        bridge.ttsSpeak("u3", "third", 0.1f);
        assertEquals(30, engineParam(tts, "rate"));
        assertEquals(115, engineParam(tts, "pitch"));
        // All three texts reach the engine in order, because the shadow records every speak call,
        // flushes included.
        assertEquals(Arrays.asList("first", "second", "third"), engine.getSpokenTextList());
        // Idling the main looper delivers the utterance callbacks, and the page hears done for the
        // last id.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.onTtsDone && window.onTtsDone('u3')", web.getLastEvaluatedJavascript());
        bridge.ttsStop();
        assertTrue(engine.isStopped());
    }

    @Test
    public void failedEngineInitIsReportedAndSpeechRefused() {
        bridge.ttsInit();
        // An ERROR init reaches the page as onTtsReady(false), and later speech gets onTtsError as
        // before ttsInit.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertEquals("window.onTtsReady && window.onTtsReady(false)", web.getLastEvaluatedJavascript());
        bridge.ttsSpeak("s", "text", 1f);
        assertEquals("window.onTtsError && window.onTtsError('s')", web.getLastEvaluatedJavascript());
    }

    /**
     * Reads TextToSpeech's private mParams bundle by reflection, which ties this helper to the
     * platform's internal field.
     */
    private static int engineParam(TextToSpeech tts, String key) {
        Bundle params = ReflectionHelpers.getField(tts, "mParams");
        return params.getInt(key);
    }

    @Test
    public void storeAndSpeechSettingsLinksStartMarketAndSettingsIntents() {
        // A "pkg:" argument opens that package's store page. Anything else becomes a store search
        // with the text URL-encoded, so spaces become %20 and & becomes %26.
        bridge.openStore("pkg:com.example.tts");
        assertEquals("market://details?id=com.example.tts", nextStarted().getDataString());
        bridge.openStore("a b&c");
        Intent search = nextStarted();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        assertEquals("market://search?c=apps&q=a%20b%26c", search.getDataString());
        bridge.openTtsSettings();
        assertEquals("com.android.settings.TTS_SETTINGS", nextStarted().getAction());
        bridge.installTtsData();
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, nextStarted().getAction());
    }

    @Test
    public void linksFallBackWhenNothingHandlesTheFirstIntent() {
        // With checkActivities on, starting an intent that nothing resolves fails. handled
        // registers only the web store page and the general settings screen, so only those
        // fallbacks can start.
        shadowOf(activity.getApplication()).checkActivities(true);
        String storePage = "https://play.google.com/store/apps/details?id=com.example.tts";
        handled(new Intent(Intent.ACTION_VIEW, Uri.parse(storePage)));
        handled(new Intent(Settings.ACTION_SETTINGS));
        bridge.openStore("pkg:com.example.tts");
        // The market: intent has no handler here, so the store link falls back to the web page.
        assertEquals(storePage, nextStarted().getDataString());
        bridge.openTtsSettings();
        assertEquals(Settings.ACTION_SETTINGS, nextStarted().getAction());
        // Neither the data installer nor the TTS settings page is there: nothing starts
        bridge.installTtsData();
        assertNull(nextStarted());
    }

    private Intent nextStarted() {
        // Removes and returns one started intent per call, or null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void handled(Intent intent) {
        // Registers a made-up activity as the handler for exactly this intent.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.handler";
        info.activityInfo.name = "Handler";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void sha256OpensThePasswordGateOnlyForTheRightPassword() {
        // Lowercase hex SHA-256; a change of letter case in the password gives a different hash.
        assertEquals(SECRET_HASH, bridge.sha256("secret"));
        assertNotEquals(SECRET_HASH, bridge.sha256("Secret"));
    }

    @Test
    public void systemBarsAndKeepScreenOnChangeTheWindow() {
        View decor = activity.getWindow().getDecorView();
        // A colour that parses goes to both the status bar and the web view background, and true
        // asks for dark status-bar icons.
        bridge.setSystemBars("#336699", true);
        assertEquals(Color.parseColor("#336699"), activity.getWindow().getStatusBarColor());
        assertEquals(Color.parseColor("#336699"), web.getBackgroundColor());
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        // A colour that does not parse falls back to white, and false clears the light-status
        // flag.
        bridge.setSystemBars("no colour", false);
        assertEquals(Color.WHITE, activity.getWindow().getStatusBarColor());
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // Keep-screen-on is the window's own flag, set and then cleared.
        bridge.setKeepScreenOn(true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        bridge.setKeepScreenOn(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void clipboardBrowserInternetPermissionAndToast() {
        // copyText puts a plain-text clip on the clipboard, and openUrl starts a VIEW intent with
        // the URL unchanged.
        bridge.copyText("copied line");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied line", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        bridge.openUrl("https://example.com/page");
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/page", view.getDataString());
        assertTrue(bridge.isInternetAllowed());
        bridge.toast("saved");
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectionMenuIsEmptiedWhenThePageTurnsItOff() {
        BookWebView view = (BookWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // WebView's own selection callback is a Callback2 that fills the menu
        ActionMode.Callback2 addsCopy = new ActionMode.Callback2() {
            @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) { menu.add("Copy"); return true; }
            @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
            @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
            @Override public void onDestroyActionMode(ActionMode mode) {}
        };
        // TYPE_FLOATING is the mode text selection uses. With the menu on, the callback's Copy
        // item shows; the first mode is finished before the menu is turned off.
        ActionMode shown = view.startActionMode(addsCopy, ActionMode.TYPE_FLOATING);
        assertEquals(1, shown.getMenu().size());
        shown.finish();
        bridge.setSelectionMenu(false);
        // After setSelectionMenu(false), the same callback yields an empty menu.
        assertEquals(0, view.startActionMode(addsCopy, ActionMode.TYPE_FLOATING).getMenu().size());
    }
}
