/*
 * Hosts the note editor, a local HTML page in a WebView, and carries out the native work the page
 * cannot: file pickers, saving text, printing to PDF, a second in-app browser, database backup and
 * restore, and a one-time import of notes from an older database. onCreate repairs the database,
 * inflates the layout, starts the legacy import on a worker thread, configures both WebViews and
 * loads the splash or editor page; a launch intent that carries a file is handled once index.html
 * finishes loading. Each system picker is started with a request code, and onActivityResult routes
 * its result back by that code, with fields holding the state between launch and result. File and
 * database work runs on background threads, and results go back to the page as JavaScript calls,
 * each guarded by a typeof check so a missing page function is skipped instead of throwing.
 */
package com.dorterix.notepad;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dorterix.notepad.apkbuild.ApkBuilderBridge;
import com.dorterix.notepad.bridge.JSBridge;
import com.dorterix.notepad.data.CrashLogger;
import com.dorterix.notepad.data.DBHelper;
import com.dorterix.notepad.data.LastFolder;
import com.dorterix.notepad.data.RestoreHelper;
import com.dorterix.notepad.print.PrintBridge;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * onActivityResult routes on these codes and also on ApkBuilderBridge.REQ_SAVE_APK, so two
     * equal values would send a result to the wrong branch. REQ_IMAGE_PICK covers every chooser
     * the WebView opens, not only images.
     */
    private static final int REQ_IMAGE_PICK       = 4201;
    private static final int REQ_IMPORT_FILE      = 4202;
    private static final int REQ_SAVE_TXT         = 4203;
    private static final int REQ_BACKUP_SAVE      = 4204;
    private static final int REQ_RESTORE_OPEN     = 4205;

    private WebView webView;
    /**
     * Set by onShowFileChooser and answered in the REQ_IMAGE_PICK branch of onActivityResult, with
     * either the picked URI or null, then cleared so it is answered only once.
     */
    private ValueCallback<Uri[]> filePathCallback;

    /**
     * True when the open chooser should import a text file into the editor instead of handing the
     * URI back to the page's file input. Set from the page's accept types or by
     * openTextFilePicker, and reset whenever a chooser result arrives.
     */
    private boolean pendingTextFileChooser = false;

    /**
     * The older database file and the folder its notes are moved into, both used only by
     * importLegacyNotesIfNeeded.
     */
    private static final String LEGACY_DB_NAME = "notepadDatabase.db";
    private static final String LEGACY_IMPORT_FOLDER_NAME = "آرشیو";

    /**
     * performSilentAutoBackup keeps at most this many files in auto_backups and deletes the oldest
     * by lastModified.
     */
    private static final int MAX_AUTO_BACKUPS = 5;

    /**
     * Text waiting for the user to pick a save location. It lives from saveTextFileToDevice until
     * the REQ_SAVE_TXT result and is cleared on success, cancel or a failed launch.
     */
    private String pendingSaveTextContent;

    /**
     * The launch intent, kept until index.html reports onPageFinished so that the JavaScript sent
     * after a file import finds the editor page and not the splash page. It is set to null before
     * use, so it is handled at most once.
     */
    private Intent pendingWakeIntent;

    public WebView getEditorWebView() { return webView; }

    private WebView secondaryWebView;
    /**
     * Last URL shown in the in-app browser. onPageFinished, the URL field and openSecondaryWebView
     * all update it, and saveCurrentSecondaryUrlAsNote reads it.
     */
    private String currentSecondaryUrl = "";
    private android.widget.EditText nativeWebUrlText;
    private View webViewContainer;

    /**
     * Strong reference to the off-screen print WebView, so it is not collected while its page
     * loads and the print job runs.
     */
    private WebView pendingPrintWebView;

    /**
     * Kept as fields because onActivityResult forwards picker results to these bridges.
     */
    private PrintBridge printBridge;
    private ApkBuilderBridge apkBuilderBridge;
    private AssetDecryptor assetDecryptor;

    @SuppressLint({"SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Installed before any other setup step, including the database repair below.
        CrashLogger.install(this);

        try {
            // The repair count goes to the "app_state" preferences only when at least one note was
            // repaired. Any throwable from the repair is swallowed.
            int repaired = RestoreHelper.repairBrokenDatabase(this);
            if (repaired > 0) {
                getSharedPreferences("app_state", MODE_PRIVATE)
                        .edit()
                        .putInt("repaired_notes", repaired)
                        .apply();
            }
        } catch (Throwable ignored) {
            // A repair failure must never block the app from opening.
        }

        // Inflating the layout creates the WebViews. If that throws, a blocking dialog is shown
        // and onCreate returns, leaving webView null, which is why onPause and onResume check it.
        try {
            setContentView(R.layout.activity_main);
        } catch (Throwable webViewMissing) {
            showWebViewUnavailableDialog();
            return;
        }
        applyDefaultStatusBarStyle();

        // The legacy import only touches databases and preferences, so it runs off the UI thread
        // and does not delay the first page load.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.importLegacyNotesIfNeeded();
            }
        }).start();

        webView = findViewById(R.id.webview);
        setupWebView();
        setupSecondaryWebView();

        // Must exist before startUrlFor, which asks it for the page URL. If prepare fails, the
        // activity goes on; startUrlFor falls back to plain asset URLs only if urlFor then throws.
        assetDecryptor = new AssetDecryptor(this);
        try {
            assetDecryptor.prepare();
        } catch (Exception e) {
            android.util.Log.e("MainActivity", "AssetDecryptor.prepare failed", e);
        }
        webView.loadUrl(startUrlFor(getIntent()));

        // Safe to set after loadUrl because WebViewClient callbacks arrive later on this same UI
        // thread.
        pendingWakeIntent = getIntent();
        silenceAlarmIfNotificationTap(getIntent());
        // Asks for POST_NOTIFICATIONS once per launch on API 33 and newer if not yet granted;
        // older versions need no runtime permission.
        requestNotificationPermissionIfNeeded();
    }

    /**
     * Shown when the layout, and so the WebView, cannot be created. It cannot be dismissed except
     * through its single button, which finishes the activity.
     */
    private void showWebViewUnavailableDialog() {
        new android.app.AlertDialog.Builder(this)
                .setTitle("مرورگر وب در دسترس نیست")
                .setMessage("این برنامه برای نمایش یادداشت‌ها به \"Android System WebView\" نیاز دارد. به نظر می‌رسد یا غیرفعال است یا توسط یک برنامه امنیتی/ضدفیشینگ مسدود شده است. لطفاً از تنظیمات > برنامه‌ها، فعال بودن و به‌روز بودن \"Android System WebView\" را بررسی کنید.")
                .setCancelable(false)
                .setPositiveButton("متوجه", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * A tap on a reminder notification arrives with open_note_id. This stops the ringing alarm and
     * cancels the notification, whose id is the note id cast to int.
     */
    private void silenceAlarmIfNotificationTap(Intent intent) {
        if (intent == null) return;
        long noteId = intent.getLongExtra("open_note_id", -1);
        if (noteId < 0) return;

        com.dorterix.notepad.reminder.ReminderReceiver.stopActiveAlarm();
        android.app.NotificationManager nm =
                (android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel((int) noteId);
    }

    /**
     * Builds the first URL to load. A plain launch (no note id, no data URI) gets splash.html; a
     * notification tap or opened file goes straight to index.html. The note id is added as a query
     * parameter, using & when the URL already has a query. Example: open_note_id=7 with a URL
     * without a query gives "…index.html?open_note_id=7".
     */
    private String startUrlFor(Intent intent) {
        long openNoteId = (intent != null) ? intent.getLongExtra("open_note_id", -1) : -1;

        String file;
        if (assetDecryptor != null) {
            try {
                boolean realLaunch = !shouldSkipSplash(intent) && openNoteId < 0;
                file = assetDecryptor.urlFor(realLaunch ? "splash.html" : "index.html");
            } catch (Exception e) {
                if (shouldSkipSplash(intent) || openNoteId >= 0) {
                    file = "file:///android_asset/index.html";
                } else {
                    file = "file:///android_asset/splash.html";
                }
            }
        } else {
            if (shouldSkipSplash(intent) || openNoteId >= 0) {
                file = "file:///android_asset/index.html";
            } else {
                file = "file:///android_asset/splash.html";
            }
        }
        return (openNoteId >= 0)
                ? file + (file.contains("?") ? "&" : "?") + "open_note_id=" + openNoteId
                : file;
    }

    /**
     * The splash is skipped for a notification tap (note id present) and for any intent carrying a
     * data URI, such as a file opened from another app.
     */
    private boolean shouldSkipSplash(Intent intent) {
        if (intent == null) return false;
        if (intent.getLongExtra("open_note_id", -1) >= 0) return true;
        return intent.getData() != null;
    }

    private void requestNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT >= 33) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 4301);
            }
        }
    }

    /**
     * Exact alarms need no special permission below API 31, so true is returned there. On API 31
     * and newer the AlarmManager decides, and a missing service counts as false.
     */
    public boolean canScheduleExactAlarms() {
        if (Build.VERSION.SDK_INT < 31) return true;
        android.app.AlarmManager am =
                (android.app.AlarmManager) getSystemService(ALARM_SERVICE);
        return am != null && am.canScheduleExactAlarms();
    }

    /**
     * Does nothing below API 31. The settings screen is opened for this package only, and a
     * missing settings activity is ignored.
     */
    public void openExactAlarmSettings() {
        if (Build.VERSION.SDK_INT < 31) return;
        try {
            Intent i = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
            i.setData(Uri.parse("package:" + getPackageName()));
            startActivity(i);
        } catch (Exception ignored) {}
    }

    /**
     * Handles a notification tap that arrives while the activity is already running: it silences
     * the alarm, then asks the page to refresh its tree and open the note.
     */
    private void handleNotificationOpenIntent(Intent intent) {
        if (intent == null) return;
        long noteId = intent.getLongExtra("open_note_id", -1);
        if (noteId < 0) return;

        silenceAlarmIfNotificationTap(intent);

        // Removed because onNewIntent stores this intent with setIntent, so a later startUrlFor,
        // after recreate() for example, would otherwise open the same note again.
        intent.removeExtra("open_note_id");

        // Title is read on the UI thread. It stays "" when the row is missing or its title is
        // null.
        com.dorterix.notepad.data.DBHelper db = new com.dorterix.notepad.data.DBHelper(this);
        String title = "";
        android.database.Cursor c = db.getNoteById(noteId);
        try {
            if (c.moveToFirst()) {
                int ci = c.getColumnIndex("title");
                if (ci >= 0 && !c.isNull(ci)) title = c.getString(ci);
            }
        } finally {
            c.close();
        }
        // JSONObject.quote turns the title into a valid JavaScript string literal, so quotes or
        // line breaks in it cannot break the script. Example: a title of He said "hi" becomes "He
        // said \"hi\"".
        String js =
                "if (typeof refreshTree === 'function') refreshTree();" +
                        "if (typeof openNoteInEditor === 'function') openNoteInEditor("
                        + noteId + ", " + JSONObject.quote(title) + ");";
        webView.evaluateJavascript(js, null);
    }

    private void applyDefaultStatusBarStyle() {
        Window window = getWindow();
        View decor = window.getDecorView();

        // Adds the light-status-bar flag to the existing flags, so status bar icons are drawn dark
        // on the white bar set below.
        int flags = decor.getSystemUiVisibility();
        flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decor.setSystemUiVisibility(flags);

        window.setStatusBarColor(Color.WHITE);
    }

    @SuppressLint({"SetJavaScriptEnabled"})
    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // The editor page loads from file URLs, so file access stays on, but pages from file URLs
        // may not read other files or cross origins.
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);

        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.setBackgroundColor(Color.WHITE);

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // The page reaches native code through these three names. The print and APK bridges are
        // also kept in fields for onActivityResult.
        webView.addJavascriptInterface(new JSBridge(this), "AndroidBridge");

        printBridge = new PrintBridge(this, webView);
        webView.addJavascriptInterface(printBridge, "AndroidPrint");

        apkBuilderBridge = new ApkBuilderBridge(this, webView);
        webView.addJavascriptInterface(apkBuilderBridge, "ApkBuilderBridge");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // http and https links open in the in-app browser, and returning true stops the
                // editor WebView from leaving its page. Other schemes, including file URLs, load
                // normally.
                if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    openSecondaryWebView(url);
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Splash pages never match "index.html", so the stored launch intent waits for the
                // editor page and is cleared before handling so it runs once.
                if (url != null && url.contains("index.html") && pendingWakeIntent != null) {
                    Intent intent = pendingWakeIntent;
                    pendingWakeIntent = null;
                    MainActivity.this.handleIncomingFileIntent(intent);
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Stored for onActivityResult. Returning true below commits this activity to
                // calling it back, with null on cancel.
                filePathCallback = callback;

                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);

                // Reset first, then set if any accepted type looks textual: anything starting with
                // "text/" or containing json, xml or rtf.
                pendingTextFileChooser = false;

                String[] accepted = params.getAcceptTypes();
                java.util.ArrayList<String> mimes = new java.util.ArrayList<>();

                if (accepted != null) {
                    for (String a : accepted) {
                        if (a == null) continue;
                        String s = a.trim().toLowerCase();
                        if (s.length() == 0 || s.equals("*/*")) continue;

                        if (s.startsWith("text/") || s.contains("json") || s.contains("xml") || s.contains("rtf")) {
                            pendingTextFileChooser = true;
                        }

                        if (s.startsWith(".")) {
                            if (s.equals(".jpg") || s.equals(".jpeg")) mimes.add("image/jpeg");
                            else if (s.equals(".png")) mimes.add("image/png");
                            else if (s.equals(".gif")) mimes.add("image/gif");
                            else if (s.equals(".webp")) mimes.add("image/webp");
                            else if (s.equals(".mp4")) mimes.add("video/mp4");
                            else if (s.equals(".mp3")) mimes.add("audio/mpeg");
                        } else if (s.contains("/")) {
                            mimes.add(s);
                        }
                    }
                }

                if (mimes.isEmpty()) {
                    intent.setType("*/*");
                } else if (mimes.size() == 1) {
                    intent.setType(mimes.get(0));
                } else {
                    boolean allImages = true;
                    for (String m : mimes) if (!m.startsWith("image/")) { allImages = false; break; }
                    if (allImages) {
                        intent.setType("image/*");
                        intent.putExtra(Intent.EXTRA_MIME_TYPES,
                                new String[]{"image/*", "image/jpeg", "image/png", "image/gif", "image/webp", "image/bmp"});
                    } else {
                        intent.setType("*/*");
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimes.toArray(new String[0]));
                    }
                }

                // If no chooser can be started, the callback is dropped and false tells the
                // WebView that this client did not handle the request.
                try {
                    startActivityForResult(Intent.createChooser(intent, "انتخاب فایل"), REQ_IMAGE_PICK);
                    return true;
                } catch (Exception e) {
                    filePathCallback = null;
                    return false;
                }
            }
        });
    }

    /**
     * Opens a chooser for text and code files directly, without a page file input. Its result
     * takes the REQ_IMPORT_FILE branch, which never uses filePathCallback.
     */
    public void openTextFilePicker() {
        pendingTextFileChooser = true;
        filePathCallback = null;

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                "text/plain",
                "text/html",
                "text/css",
                "text/javascript",
                "text/x-java-source",
                "application/javascript",
                "application/json",
                "application/xml",
                "text/xml",
                "text/csv",
                "application/rtf",
                "text/rtf",
                "text/x-c",
                "text/x-cpp"
        });

        try {
            startActivityForResult(Intent.createChooser(intent, "انتخاب فایل متنی"), REQ_IMPORT_FILE);
        } catch (Exception e) {
            pendingTextFileChooser = false;
        }
    }

    /**
     * Sets up the in-app browser: a separate WebView inside webViewContainer with a URL field, a
     * back button, an open-in-browser button and a save-as-note button. openSecondaryWebView shows
     * the container and closeSecondaryWebView hides it.
     */
    private void setupSecondaryWebView() {
        webViewContainer = findViewById(R.id.webViewContainer);
        secondaryWebView = findViewById(R.id.secondaryWebview);
        nativeWebUrlText = findViewById(R.id.nativeWebUrl);

        // Unlike the editor view, this one keeps no DOM storage or HTTP cache and draws with a
        // software layer.
        WebSettings settings = secondaryWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        secondaryWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        secondaryWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Records the final URL after any redirects, so the field and the saved note show
                // where the page ended up.
                currentSecondaryUrl = url;
                nativeWebUrlText.setText(url);
            }
        });

        findViewById(R.id.nativeWebBack).setOnClickListener(v -> closeSecondaryWebView());

        // The open-in-browser view is looked up by name at runtime, so a layout without that id
        // still works: a button is then built in code.
        View openInBrowserView = null;
        try {
            int resId = getResources().getIdentifier("nativeWebOpenBrowser", "id", getPackageName());
            if (resId != 0) openInBrowserView = findViewById(resId);
        } catch (Exception ignored) {}

        // Fallback button: created only if the back button's parent is a ViewGroup, and inserted
        // right after the back button in that parent.
        if (openInBrowserView == null) {
            View backBtn = findViewById(R.id.nativeWebBack);
            ViewGroup parentGroup = null;
            if (backBtn != null) {
                Object p = backBtn.getParent();
                if (p instanceof ViewGroup) parentGroup = (ViewGroup) p;
            }

            if (parentGroup != null) {
                ImageButton btn = new ImageButton(this);
                openInBrowserView = btn;
                btn.setContentDescription("باز کردن در مرورگر");
                btn.setBackgroundColor(0x00000000);
                btn.setPadding(dp(8), dp(8), dp(8), dp(8));
                btn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // Uses the ic_open_in_new drawable when the app has one, otherwise a bitmap drawn
                // by makeOpenInNewIcon.
                int d = getResources().getIdentifier("ic_open_in_new", "drawable",
                        getPackageName());
                if (d != 0) btn.setImageResource(d);
                else btn.setImageBitmap(makeOpenInNewIcon());

                // Default dark tint, kept when the theme check below throws or neither rule
                // applies.
                int iconTint = 0xFF222222;

                try {
                    boolean systemDark = (getResources().getConfiguration().uiMode
                            & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                            == android.content.res.Configuration.UI_MODE_NIGHT_YES;

                    Integer parentBg = null;
                    if (backBtn != null) {
                        android.view.View hp = backBtn.getParent() instanceof android.view.View
                                ? (android.view.View) backBtn.getParent() : null;
                        if (hp != null && hp.getBackground() instanceof android.graphics.drawable.ColorDrawable) {
                            parentBg = ((android.graphics.drawable.ColorDrawable) hp.getBackground()).getColor();
                        }
                    }

                    // A solid parent background decides the tint through a weighted brightness in
                    // 0..255, since the weights add up to 1000. Example: 0xFF1E1E1E gives 30, so
                    // the light tint; white gives 255, so the dark tint. Without a ColorDrawable
                    // background, system night mode decides.
                    if (parentBg != null) {
                        int r = (parentBg >> 16) & 0xFF;
                        int g = (parentBg >> 8) & 0xFF;
                        int b = parentBg & 0xFF;
                        int luminance = (r * 299 + g * 587 + b * 114) / 1000;
                        iconTint = (luminance > 140) ? 0xFF222222 : 0xFFEEEEEE;
                    } else if (systemDark) {
                        iconTint = 0xFFEEEEEE;
                    }
                } catch (Exception ignored) {}

                btn.setColorFilter(iconTint, android.graphics.PorterDuff.Mode.SRC_IN);

                btn.setOnClickListener(v -> openSecondaryInBrowser());

                // backBtn is a child of parentGroup here, so idx is its position and the new
                // button lands just after it. The min keeps the index within the child count.
                int idx = parentGroup.indexOfChild(backBtn);
                int insertIdx = Math.min(idx + 1, parentGroup.getChildCount());

                ViewGroup.LayoutParams lp = null;
                // Positive sizes are copied from the back button. MATCH_PARENT and WRAP_CONTENT
                // are negative, so they fall back to 40dp.
                ViewGroup.LayoutParams backLp = backBtn.getLayoutParams();
                if (backLp != null) {
                    lp = new ViewGroup.LayoutParams(
                            backLp.width > 0 ? backLp.width : dp(40),
                            backLp.height > 0 ? backLp.height : dp(40));
                } else {
                    lp = new ViewGroup.LayoutParams(dp(40), dp(40));
                }

                parentGroup.addView(btn, insertIdx, lp);
            }
        }

        // Covers a button found in the layout, which has no listener yet; a button built above
        // gets the same listener again.
        if (openInBrowserView != null) {
            openInBrowserView.setOnClickListener(v -> openSecondaryInBrowser());
        }
        findViewById(R.id.nativeWebSave).setOnClickListener(v -> saveCurrentSecondaryUrlAsNote());

        nativeWebUrlText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_GO
                    || (event != null && event.getKeyCode() == android.view.KeyEvent.KEYCODE_ENTER
                    && event.getAction() == android.view.KeyEvent.ACTION_DOWN)) {
                String url = nativeWebUrlText.getText().toString().trim();
                if (!url.isEmpty()) {
                    if (!url.contains("://")) url = "https://" + url;
                    currentSecondaryUrl = url;
                    secondaryWebView.loadUrl(url);
                }
                return true;
            }
            return false;
        });
    }

    /**
     * Called for links from the editor and from outside this class. It fills the URL field right
     * away and shows the container before the page finishes loading.
     */
    public void openSecondaryWebView(String url) {
        currentSecondaryUrl = url;
        nativeWebUrlText.setText(url);
        secondaryWebView.loadUrl(url);
        webViewContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Each view is checked for null, so this is harmless before setup or after a failed layout
     * inflation.
     */
    public void clearWebViewCache() {
        if (webView != null) {
            webView.clearCache(true);
            webView.clearHistory();
        }
        if (secondaryWebView != null) {
            secondaryWebView.clearCache(true);
            secondaryWebView.clearHistory();
        }
    }

    /**
     * Converts a density-independent size to pixels, rounded. Example: at density 2.75, dp(8) is
     * 22 and dp(40) is 110.
     */
    private int dp(int px) {
        return Math.round(px * getResources().getDisplayMetrics().density);
    }

    /**
     * Draws an open-in-new glyph on a 24-unit grid scaled by s: a square for the window and two
     * lines plus a diagonal for the arrow toward the top-right corner.
     */
    private android.graphics.Bitmap makeOpenInNewIcon() {
        int sizeDp = 24;
        int size = dp(sizeDp);
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(size, size,
                android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas c = new android.graphics.Canvas(bmp);
        android.graphics.Paint p = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFFEEEEEE);
        p.setStyle(android.graphics.Paint.Style.STROKE);
        // Stroke is one twelfth of the icon size but never under 2px. Its color is replaced anyway
        // by the SRC_IN tint in setupSecondaryWebView.
        p.setStrokeWidth(Math.max(2f, size / 12f));

        float s = size / 24f;
        c.drawRect(3*s, 9*s, 15*s, 21*s, p);
        c.drawLine(10*s, 3*s, 21*s, 3*s, p);
        c.drawLine(21*s, 3*s, 21*s, 14*s, p);
        c.drawLine(12*s, 12*s, 20*s, 4*s, p);
        return bmp;
    }

    @Override
    protected void onPause() {
        // Asks the page to save the open note before the WebView is paused. The script's own
        // try/catch and typeof check keep a page error or a missing function from affecting the
        // lifecycle.
        try {
            if (webView != null) {
                String js =
                        "(function(){try{if(typeof saveCurrentNote==='function')saveCurrentNote();}catch(e){}})();";
                webView.evaluateJavascript(js, null);
                webView.onPause();
            }
        } catch (Exception ignored) {}
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            try {
                webView.onResume();
                webView.resumeTimers();
                // Posted, so the relayout and redraw happen after resume has completed.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (MainActivity.this.webView == null) return;
                        MainActivity.this.webView.requestLayout();
                        MainActivity.this.webView.invalidate();
                        MainActivity.this.webView.postInvalidateOnAnimation();
                    }
                });
            } catch (Exception ignored) {}
        }
    }

    /**
     * Prefers the URL the WebView actually shows and falls back to the typed text. A missing
     * handling app or a bad URL is swallowed.
     */
    private void openSecondaryInBrowser() {
        try {
            String url = null;

            if (secondaryWebView != null) {
                url = secondaryWebView.getUrl();
            }

            if ((url == null || url.length() == 0) && nativeWebUrlText != null) {
                url = nativeWebUrlText.getText().toString().trim();
            }
            if (url == null || url.length() == 0) return;

            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Needed so the browser opens as its own task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception ignored) {}
    }

    /**
     * Hides the browser, then loads about:blank to stop the current page and clears history and
     * cache so the next open starts fresh.
     */
    void closeSecondaryWebView() {
        webViewContainer.setVisibility(View.GONE);
        secondaryWebView.loadUrl("about:blank");
        secondaryWebView.clearHistory();
        secondaryWebView.clearCache(true);
    }

    /**
     * Saves the in-app browser page as a new note: a link to the URL followed by the page's full
     * HTML.
     */
    private void saveCurrentSecondaryUrlAsNote() {
        if (currentSecondaryUrl == null || currentSecondaryUrl.isEmpty()) return;
        // Titles longer than 40 characters are cut to 40 plus an ellipsis; a 55-character URL
        // keeps its first 40.
        String title = currentSecondaryUrl.length() > 40
                ? currentSecondaryUrl.substring(0, 40) + "…"
                : currentSecondaryUrl;
        // Captured now because the callback runs later, when currentSecondaryUrl may have changed.
        String linkUrl = currentSecondaryUrl;

        secondaryWebView.evaluateJavascript(
                "(function(){ try { return document.documentElement.outerHTML; } catch(e) { return ''; } })();",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String jsonStr) {
                        String pageHtml = "";
                        try {
                            // evaluateJavascript returns its result as JSON, so the HTML arrives
                            // as a quoted string; JSONTokener decodes it back to raw markup. A
                            // parse failure leaves "", and the note then holds only the link.
                            pageHtml = new org.json.JSONTokener(jsonStr).nextValue().toString();
                        } catch (Exception ignored) {}

                        String wrappedHtml;
                        if (pageHtml != null && !pageHtml.isEmpty()) {
                            wrappedHtml = "<p><a href=\"" + linkUrl
                                    + "\">" + linkUrl + "</a></p><hr>" + pageHtml;
                        } else {
                            wrappedHtml = "<p><a href=\"" + linkUrl
                                    + "\">" + linkUrl + "</a></p>";
                        }

                        // The note is created in the callback on the UI thread, and its id is then
                        // used to open it in the editor.
                        DBHelper db = new DBHelper(MainActivity.this);
                        long id = db.createNote(title, wrappedHtml, null);

                        closeSecondaryWebView();

                        String js =
                                "if (typeof refreshTree === 'function') refreshTree();" +
                                        "if (typeof openNoteInEditor === 'function') openNoteInEditor("
                                        + id + ", " + JSONObject.quote(title) + ");";
                        webView.evaluateJavascript(js, null);
                    }
                });
    }

    /**
     * Uses default margins of 15, 15, 12 and 12 mm (top, right, bottom, left), a 14px font and a
     * line height of 18.
     */
    public void printNoteAsPdf(String title, String html) {
        printNoteAsPdf(title, html, 15, 15, 12, 12, 14, 18);
    }

    @SuppressWarnings("deprecation")
    public void printNoteAsPdf(String title, String html,
                               int marginTop, int marginRight, int marginBottom, int marginLeft,
                               int fontSize, int lineHeight) {
        // Builds an off-screen WebView with the note in a print page, waits for it to load, then
        // starts a system print job that can be saved as PDF.
        WebView printWebView = new WebView(this);
        // Held from the start, so the WebView outlives its load and reaches onPageFinished.
        pendingPrintWebView = printWebView;

        // The fixed pixel size has the A4 ratio (1240/1754 ≈ 210/297), and the view is measured
        // and laid out at it because it is never attached to a window.
        final int A4_W_PX = 1240;
        final int A4_H_PX = 1754;
        printWebView.measure(View.MeasureSpec.makeMeasureSpec(A4_W_PX, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(A4_H_PX, View.MeasureSpec.EXACTLY));
        printWebView.layout(0, 0, A4_W_PX, A4_H_PX);

        // The title is placed inside an h1, so angle brackets are escaped; html is inserted as is.
        // The print job name falls back to a default when the title is blank.
        String safeTitle = (title != null) ? title.replace("<", "&lt;").replace(">", "&gt;") : "";
        String docName = (title != null && !title.trim().isEmpty()) ? title.trim() : "یادداشت";

        // lineHeight is a percentage turned into a unitless CSS ratio, e.g. 150 becomes 1.5.
        double lhRatio = lineHeight / 100.0;
        // Right-to-left page. The CSS applies the margin settings through @page, keeps media,
        // tables and code within the page width, hides the editor's buttons and menus, and expands
        // collapsed code blocks so their full text prints.
        String printableHtml =
                "<!DOCTYPE html><html dir='rtl'>" +
                        "<head><meta charset='utf-8'><style>" +
                        "@page{margin:" + marginTop + "mm " + marginRight + "mm " + marginBottom + "mm " + marginLeft + "mm;}" +
                        "*{box-sizing:border-box;}" +
                        "body{font-family:sans-serif;font-size:" + fontSize + "px;line-height:" + lhRatio
                        + ";color:#000;direction:rtl;text-align:right;}" +
                        "h1{font-size:20px;}" +
                        "img,video{max-width:100%!important;height:auto!important;}" +
                        ".media-box{max-width:100%!important;box-sizing:border-box!important;overflow:hidden!important;}" +
                        ".media-box[data-pos=\"center\"],.media-box[style*=\"center\"]{margin-left:auto!important;margin-right:auto!important;display:block!important;text-align:center!important;}" +
                        ".media-box[data-pos=\"left\"]{margin-right:auto!important;margin-left:0!important;text-align:left!important;}" +
                        ".media-box[data-pos=\"right\"]{margin-left:auto!important;margin-right:0!important;text-align:right!important;}" +
                        ".media-box img,.media-box video{display:inline-block;max-width:100%!important;}" +
                        "iframe,embed,object{max-width:100%!important;}" +
                        "table{max-width:100%!important;table-layout:fixed!important;word-wrap:break-word!important;}" +
                        "pre,code{white-space:pre-wrap!important;word-break:break-word!important;max-width:100%!important;}" +
                        "* {box-sizing:border-box;}" +
                        "body{overflow-x:hidden!important;word-wrap:break-word!important;}" +
                        "a{word-break:break-all;}" +
                        "pre{white-space:pre-wrap;word-wrap:break-word;overflow-wrap:anywhere;max-width:100%;}" +
                        "table{border-collapse:collapse;}" +
                        "td,th{border:1px solid #aaa;padding:5px;}" +
                        ".box-actions,.table-actions,.edit-box-btn,.delete-box-btn,.created-fade,.created-toggle,.note-codeview-delete-btn,.note-codeview-edit-btn,.note-codeview-header,.note-codeview-toggle,.note-codeview-fade,.note-codeview-lang,.code-header,.code-header-actions,.code-lang,.copy-code,.preview-code,.code-chevron,.code-actions,.code-edit,.code-delete,.block-menu,.textbox-block-menu,.created-toggle,.code-chevron{display:none!important;}" +
                        ".code-block.collapsed pre{max-height:none!important;overflow:visible!important;}" +
                        ".code-block.collapsed pre::after{display:none!important;}" +
                        "</style></head><body>" +
                        ((safeTitle != null && !safeTitle.trim().isEmpty()) ? "<h1>" + safeTitle + "</h1>" : "") +
                        (html == null ? "" : html) +
                        "</body></html>";

        // Printing waits for the load, since the print adapter can only capture content already
        // loaded.
        printWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                PrintManager printManager = (PrintManager) getSystemService(PRINT_SERVICE);
                if (printManager == null) return;

                PrintDocumentAdapter adapter = view.createPrintDocumentAdapter(docName);
                // A4 in color with no minimum margins, so the @page rule in the HTML sets the
                // margins.
                PrintAttributes attrs = new PrintAttributes.Builder()
                        .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                        .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                        .build();

                printManager.print(docName, adapter, attrs);
                pendingPrintWebView = view;
            }
        });

        printWebView.loadDataWithBaseURL(null, printableHtml, "text/html", "UTF-8", null);
    }

    /**
     * Asks the user where to save a .txt file; the REQ_SAVE_TXT branch of onActivityResult writes
     * the content. A blank title gives "note.txt".
     */
    public void saveTextFileToDevice(String suggestedTitle, String content) {
        pendingSaveTextContent = content;

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/plain");

        String safeName = (suggestedTitle != null && !suggestedTitle.trim().isEmpty())
                ? suggestedTitle.trim()
                : "note";
        intent.putExtra(Intent.EXTRA_TITLE, safeName + ".txt");

        try {
            startActivityForResult(intent, REQ_SAVE_TXT);
        } catch (Exception e) {
            pendingSaveTextContent = null;
        }
    }

    /**
     * Asks where to save a copy of the database; performBackupTo writes it once a location is
     * chosen. The "backup" key matches the LastFolder.remember calls in onActivityResult for both
     * backup and restore.
     */
    public void startBackup() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/octet-stream");
        intent.putExtra(Intent.EXTRA_TITLE, "notepad_backup.db");
        LastFolder.applyInitial(this, "backup", intent);
        try {
            startActivityForResult(intent, REQ_BACKUP_SAVE);
        } catch (Exception ignored) {}
    }

    public void startRestore() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // A broad MIME list, because the chosen file goes to RestoreHelper.process, which decides
        // between replacing the database and importing notes.
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                "application/x-sqlite3",
                "application/vnd.sqlite3",
                "application/x-sqlite",
                "application/octet-stream",
                "application/x-binary",
                "application/x-trash",
                "text/plain",
                "text/*",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        });
        LastFolder.applyInitial(this, "backup", intent);
        try {
            startActivityForResult(intent, REQ_RESTORE_OPEN);
        } catch (Exception ignored) {}
    }

    /**
     * Merges the write-ahead log into the main database file before it is copied, so a copy of the
     * .db file alone holds all committed data. Failures are ignored and the copy goes ahead.
     */
    private void checkpointWal(File dbFile) {
        android.database.sqlite.SQLiteDatabase db = null;
        android.database.Cursor c = null;
        try {
            db = android.database.sqlite.SQLiteDatabase.openDatabase(
                    dbFile.getPath(), null,
                    android.database.sqlite.SQLiteDatabase.OPEN_READWRITE);
            c = db.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null);
            if (c != null) c.moveToFirst();
        } catch (Exception ignored) {
        } finally {
            if (c != null) c.close();
            if (db != null) db.close();
        }
    }

    /**
     * Removes the WAL, shared-memory and journal files next to the database, so a database copied
     * in is not matched with an old log that SQLite would replay onto it.
     */
    private void deleteWalSidecars(File dbFile) {
        String p = dbFile.getPath();
        new File(p + "-wal").delete();
        new File(p + "-shm").delete();
        new File(p + "-journal").delete();
    }

    /**
     * recreate() must run on the UI thread. runOnUiThread runs it at once when already there, and
     * posts it otherwise, as from the restore worker thread.
     */
    private void restartAppInPlace() {
        runOnUiThread(new Runnable() {
            @Override public void run() { MainActivity.this.recreate(); }
        });
    }

    /**
     * Runs on the UI thread from onActivityResult. It checkpoints the live database, streams it to
     * the chosen URI in 8 KB chunks, and reports the outcome to the page as a toast.
     */
    private void performBackupTo(Uri destUri) {
        try {
            File src = getDatabasePath("notepad.db");
            checkpointWal(src);
            try (InputStream in = new FileInputStream(src);
                 OutputStream out = getContentResolver().openOutputStream(destUri)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) if (out != null) out.write(buf, 0, n);
            }
            webView.evaluateJavascript("if (typeof showAppToast === 'function') showAppToast('✓ بکاپ ذخیره شد', null, 1800);", null);
        } catch (Exception e) {
            webView.evaluateJavascript("if (typeof showAppToast === 'function') showAppToast('خطا در ذخیره بکاپ', null, 1800);", null);
        }
    }

    /**
     * Copies the live database into auto_backups under a millisecond timestamp name, then prunes
     * the oldest files by lastModified. Example: with 7 files after the copy, ascending order
     * leaves indices 0 and 1 to delete. Any exception returns false.
     */
    public boolean performSilentAutoBackup() {
        try {
            File backupDir = new File(getFilesDir(), "auto_backups");
            if (!backupDir.exists()) backupDir.mkdirs();

            File src = getDatabasePath("notepad.db");
            checkpointWal(src);

            File dest = new File(backupDir, "auto_backup_" + System.currentTimeMillis() + ".db");
            RestoreHelper.copy(src, dest);

            File[] files = backupDir.listFiles();
            if (files != null && files.length > MAX_AUTO_BACKUPS) {
                Arrays.sort(files, new java.util.Comparator<File>() {
                    public int compare(File f1, File f2) {
                        return Long.compare(f1.lastModified(), f2.lastModified());
                    }
                });
                for (int i = 0; i < files.length - MAX_AUTO_BACKUPS; i++) {
                    files[i].delete();
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the auto backups as a JSON array, newest first. Example:
     * [{"name":"auto_backup_…db","time":…}]. A missing directory or error gives "[]".
     */
    public String listAutoBackupsJson() {
        org.json.JSONArray arr = new org.json.JSONArray();
        try {
            File dir = new File(getFilesDir(), "auto_backups");
            File[] files = dir.listFiles();
            if (files != null) {
                Arrays.sort(files, new java.util.Comparator<File>() {
                    public int compare(File f1, File f2) {
                        return Long.compare(f2.lastModified(), f1.lastModified());
                    }
                });
                for (File f : files) {
                    org.json.JSONObject obj = new org.json.JSONObject();
                    obj.put("name", f.getName());
                    obj.put("time", f.lastModified()); // زمان به صورت میلی‌ثانیه برای مدیریت در JS
                    arr.put(obj);
                }
            }
        } catch (Exception ignored) {}
        return arr.toString();
    }

    public boolean restoreFromAutoBackup(String fileName) {
        try {
            // Only a bare file name inside auto_backups is accepted: a null name, or any ".." or
            // "/", is refused.
            if (fileName == null || fileName.contains("..") || fileName.contains("/")) return false;
            File backupFile = new File(new File(getFilesDir(), "auto_backups"), fileName);
            if (!backupFile.exists()) return false;
            // RestoreHelper.isValidBackupFile must pass before the live database is touched.
            if (!RestoreHelper.isValidBackupFile(this, backupFile)) return false;
            return swapInDatabase(backupFile);
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Replaces the live database file with newDb, keeping a rollback copy in the cache. It returns
     * true only after the new file passes RestoreHelper.liveDatabaseWorks; on any failure it puts
     * the old file back, or removes the new one if there was no live database before.
     */
    private boolean swapInDatabase(File newDb) {
        File liveDb = getDatabasePath("notepad.db");
        File rollback = new File(getCacheDir(), "restore_rollback.db");
        try {
            checkpointWal(liveDb);
        } catch (Exception ignored) {}

        // Tracks whether a rollback copy exists, so the failure path knows whether to copy it back
        // or delete the live file.
        boolean hadLive = false;
        try {
            if (liveDb.exists()) {
                RestoreHelper.copy(liveDb, rollback);
                hadLive = true;
            }

            // Old sidecars go before the new file comes in, so SQLite cannot apply the previous
            // database's log to it.
            deleteWalSidecars(liveDb);

            RestoreHelper.copy(newDb, liveDb);

            if (!RestoreHelper.liveDatabaseWorks(this)) {
                throw new IOException("restored database does not open");
            }
            // The rollback copy is dropped only after the new database opens, and the activity is
            // then recreated so every view reloads from it.
            rollback.delete();

            restartAppInPlace();
            return true;
        } catch (Exception e) {
            // Clears any sidecars the failed file left behind before the rollback copy is
            // restored.
            try {
                deleteWalSidecars(liveDb);
                if (hadLive) RestoreHelper.copy(rollback, liveDb);
                else liveDb.delete();
            } catch (Exception re) {
            }
            return false;
        }
    }

    /**
     * Restores on a worker thread: the chosen document is copied to a cache file,
     * RestoreHelper.process classifies it, and the outcome goes to the page through reportRestore.
     * REPLACE_DB swaps the database (code "corrupt" if that fails), IMPORTED reports the count,
     * anything else reports the helper's code, and an exception reports "read-error".
     */
    private void performRestoreFrom(final Uri srcUri) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The picked file is copied locally first because the content URI can only be read
                // as a stream. The finally block removes it, or marks it for deletion on exit if
                // delete fails.
                File tempPicked = new File(getCacheDir(), "restore_pick.tmp");
                try {
                    String displayName = "file";
                    android.database.Cursor cursor = null;
                    try {
                        cursor = getContentResolver().query(srcUri, null, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int ci = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                            if (ci >= 0 && cursor.getString(ci) != null) {
                                displayName = cursor.getString(ci);
                            }
                        }
                    } catch (Exception ignored) {
                    } finally {
                        if (cursor != null) cursor.close();
                    }

                    // A null stream is turned into an exception so that it ends as a "read-error"
                    // result.
                    InputStream in = getContentResolver().openInputStream(srcUri);
                    if (in == null) throw new IOException("cannot open the chosen file");
                    OutputStream out = new FileOutputStream(tempPicked);
                    try {
                        byte[] buf = new byte[16384];
                        int n;
                        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
                    } finally {
                        in.close();
                        out.close();
                    }

                    RestoreHelper.Result r = RestoreHelper.process(
                            MainActivity.this, tempPicked, displayName);

                    if (r.status == RestoreHelper.Result.REPLACE_DB) {
                        if (!swapInDatabase(r.file)) {
                            reportRestore("rejected", "corrupt", displayName, 0);
                        }
                    } else if (r.status == RestoreHelper.Result.IMPORTED) {
                        reportRestore("imported", "", displayName, r.imported);
                    } else {
                        reportRestore("rejected", r.code, displayName, 0);
                    }
                } catch (Exception e) {
                    reportRestore("rejected", "read-error", "", 0);
                } finally {
                    if (tempPicked.exists() && !tempPicked.delete()) tempPicked.deleteOnExit();
                }
            }
        }).start();
    }

    /**
     * Sends a restore result to the page's onRestoreResult on the UI thread, quoting every string.
     * Example: ("imported", "", "notes.txt", 3) becomes
     * onRestoreResult("imported","","notes.txt",3).
     */
    private void reportRestore(final String status, final String code,
                               final String name, final int imported) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (webView == null) return;
                String js = "if (typeof onRestoreResult === 'function') onRestoreResult("
                        + JSONObject.quote(status) + ","
                        + JSONObject.quote(code) + ","
                        + JSONObject.quote(name) + "," + imported + ");";
                webView.evaluateJavascript(js, null);
            }
        });
    }

    /**
     * One-time copy of notes from the legacy database into a pinned archive folder. Each note's
     * plain text becomes HTML and keeps its timestamps where present.
     */
    private void importLegacyNotesIfNeeded() {
        SharedPreferences prefs = getSharedPreferences("notepad_prefs", MODE_PRIVATE);
        // Once set, the import never runs again.
        if (prefs.getBoolean("legacy_notes_imported", false)) return;

        File legacyFile = getDatabasePath(LEGACY_DB_NAME);
        if (legacyFile.exists()) {
            SQLiteDatabase legacyDb = null;
            Cursor cursor = null;
            try {
                legacyDb = SQLiteDatabase.openDatabase(
                        legacyFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);

                cursor = legacyDb.rawQuery(
                        "SELECT title, note, created, modified FROM notes", null);

                // The archive folder is created only when the legacy table has rows. Pinning is
                // best effort.
                if (cursor.getCount() > 0) {
                    DBHelper targetDb = new DBHelper(this);
                    long archiveFolderId = targetDb.createFolder(LEGACY_IMPORT_FOLDER_NAME, null);

                    try { targetDb.setFolderPinned(archiveFolderId, true); } catch (Exception ignored) {}

                    while (cursor.moveToNext()) {
                        String title = cursor.isNull(0) ? null : cursor.getString(0);
                        String rawNote = cursor.isNull(1) ? "" : cursor.getString(1);
                        long created, modified;

                        // A missing created time becomes the import time; a missing modified time
                        // copies created.
                        if (cursor.isNull(2)) created = System.currentTimeMillis();
                        else created = cursor.getLong(2);

                        if (cursor.isNull(3)) modified = created;
                        else modified = cursor.getLong(3);

                        if (title == null || title.trim().isEmpty()) {
                            title = "(بدون عنوان)";
                        }

                        String htmlNote = legacyPlainTextToHtml(rawNote);
                        targetDb.importNote(title, htmlNote, archiveFolderId, created, modified);
                    }
                }
            } catch (Exception ignored) {
            } finally {
                if (cursor != null) cursor.close();
                if (legacyDb != null) legacyDb.close();
            }
        }

        // Set even when the legacy file is absent or reading failed, so a failed import is not
        // retried.
        prefs.edit().putBoolean("legacy_notes_imported", true).apply();
    }

    /**
     * Turns legacy plain text into HTML with one div per line, so line breaks survive. Example:
     * "a<b\n\nc" gives three divs: "a&lt;b", "<br>", "c".
     */
    private static String legacyPlainTextToHtml(String raw) {
        if (raw == null) return "";

        // & is replaced first; doing it later would escape the & of the entities made for < and >.
        String e = raw.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");

        // CRLF and lone CR are folded into LF, so text from any platform splits the same way.
        e = e.replace("\r\n", "\n").replace("\r", "\n");
        // The -1 limit keeps trailing empty strings, so "x\n" yields two lines and the final blank
        // line is kept as a <br> div.
        String[] lines = e.split("\n", -1);
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            sb.append("<div dir=\"auto\">");
            if (line.isEmpty()) line = "<br>";
            sb.append(line);
            sb.append("</div>");
        }
        return sb.toString();
    }

    /**
     * Returns the version name, version code and app label as JSON. Fields are added in order, so
     * a failure partway leaves the ones already added; if the package lookup fails the result is
     * "{}".
     */
    public String getAppInfoJson() {
        org.json.JSONObject o = new org.json.JSONObject();
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            o.put("versionName", pi.versionName);
            o.put("versionCode", pi.versionCode);
            o.put("appName", getString(getApplicationInfo().labelRes));
        } catch (Exception ignored) {}
        return o.toString();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent, which matters when recreate later
        // rebuilds the page.
        setIntent(intent);
        handleIncomingFileIntent(intent);
        handleNotificationOpenIntent(intent);
    }

    /**
     * Imports a file that another app sends or opens with this app. Only VIEW, EDIT and SEND with
     * a data URI are handled.
     */
    private void handleIncomingFileIntent(Intent intent) {
        if (intent == null || intent.getData() == null) return;
        String action = intent.getAction();
        if (!Intent.ACTION_VIEW.equals(action)
                && !Intent.ACTION_EDIT.equals(action)
                && !Intent.ACTION_SEND.equals(action)) return;

        importTextFile(intent.getData());
    }

    /**
     * Reads the whole document on a worker thread and turns it into a new note: HTML is kept as
     * is, a PDF becomes a placeholder heading, and anything else becomes escaped text in a pre
     * block, decoded as UTF-8. The note is written on the main thread, which then tells the page
     * to refresh and open it.
     */
    private void importTextFile(Uri uri) {
        new Thread(() -> {
            try {
                String name = "file";
                Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                if (cursor != null) {
                    int nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                    if (cursor.moveToFirst() && nameIndex >= 0) name = cursor.getString(nameIndex);
                    cursor.close();
                }

                String mimeType = getContentResolver().getType(uri);
                if (mimeType == null) mimeType = "";

                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
                    byte[] bytes = new byte[8192];
                    int read;
                    while (inputStream != null && (read = inputStream.read(bytes)) != -1) {
                        buffer.write(bytes, 0, read);
                    }
                }

                // Drops only the last extension, so "notes.final.txt" becomes "notes.final". For
                // ".bashrc" the regex removes everything, so the full name is kept.
                String noteTitle = name.replaceFirst("\\.[^.]+$", "");
                if (noteTitle.isEmpty()) noteTitle = name;

                String html;
                // A file is treated as HTML if either its MIME type or its name says so.
                boolean isHtml = mimeType.contains("html") ||
                        name.toLowerCase().endsWith(".html") || name.toLowerCase().endsWith(".htm");

                if (isHtml) {
                    html = new String(buffer.toByteArray(), "UTF-8");
                } else if (mimeType.equals("application/pdf") || name.toLowerCase().endsWith(".pdf")) {
                    html = "<h3>📕 " + escapeHtml(name) + "</h3>" +
                            "<p>این فایل PDF از طریق برنامه دریافت شد.</p>";
                } else {
                    String text = new String(buffer.toByteArray(), "UTF-8");
                    html = "<pre style=\"white-space:pre-wrap;overflow-wrap:anywhere;\">" +
                            escapeHtml(text) + "</pre>";
                }

                String finalTitle = noteTitle;
                String finalHtml = html;

                // The database write and the JavaScript call both happen on the main thread,
                // because evaluateJavascript must run on the WebView's thread.
                new Handler(Looper.getMainLooper()).post(() -> {
                    DBHelper db = new DBHelper(MainActivity.this);
                    long id = db.createNote(finalTitle, finalHtml, null);
                    webView.evaluateJavascript(
                            "if(typeof refreshTree==='function')refreshTree();" +
                                    "if(typeof openNoteInEditor==='function')openNoteInEditor("
                                    + id + "," + JSONObject.quote(finalTitle) + ");", null);
                });
            } catch (Exception ignored) {}
        }).start();
    }

    /**
     * & is escaped first so the entities for < and > are not escaped again.
     */
    private String escapeHtml(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Extension check for importTextFileToEditor. It uses a case-sensitive endsWith, so callers
     * lowercase the name first: "Main.JAVA" passes only as "main.java".
     */
    private boolean isAllowedTextExtension(String name) {
        String[] extensions = new String[]{
                ".txt", ".text", ".md", ".csv", ".json",
                ".xml", ".css", ".js", ".mjs", ".ts", ".java",
                ".kt", ".kts", ".html", ".htm", ".xhtml",
                ".log", ".rtf", ".c", ".h", ".cpp", ".hpp",
                ".cxx", ".py", ".php", ".sql", ".sh", ".bat",
                ".ini", ".cfg", ".conf", ".yaml", ".yml",
                ".properties", ".gradle", ".dart", ".go",
                ".rs", ".swift", ".vue", ".jsx", ".tsx"
        };

        for (String extension : extensions) {
            if (name.endsWith(extension)) return true;
        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to PrintBridge first, whatever its request code, before the branches
        // below handle their own codes.
        if (printBridge != null) {
            printBridge.handleActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);

        // The direct text picker: its flag is reset and a picked file is sent to the editor; a
        // cancel just returns.
        if (requestCode == REQ_IMPORT_FILE) {
            pendingTextFileChooser = false;

            if (resultCode != RESULT_OK || data == null || data.getData() == null) return;

            importTextFileToEditor(data.getData());
            return;
        }

        // Writes the saved text as UTF-8 to the chosen document and shows a toast. The pending
        // text is cleared whether the user saved or cancelled.
        if (requestCode == REQ_SAVE_TXT) {
            if (resultCode == RESULT_OK
                    && data != null
                    && data.getData() != null
                    && pendingSaveTextContent != null) {
                try {
                    java.io.OutputStream out = getContentResolver().openOutputStream(data.getData());
                    if (out != null) {
                        out.write(pendingSaveTextContent.getBytes("UTF-8"));
                        out.close();
                        webView.evaluateJavascript(
                                "if (typeof showAppToast === 'function') showAppToast('✓ ذخیره شد', null, 1600);",
                                null
                        );
                    }
                } catch (Exception e) {
                    webView.evaluateJavascript("if (typeof showAppToast === 'function') showAppToast('خطا در ذخیره', null, 1800);", null);
                }
            }

            pendingSaveTextContent = null;
            return;
        }

        // Save-location result for the APK builder
        if (requestCode == ApkBuilderBridge.REQ_SAVE_APK && apkBuilderBridge != null) {
            apkBuilderBridge.onSaveLocationResult(resultCode, data);
            return;
        }

        // Backup and restore both remember the chosen location under "backup" before starting
        // their work.
        if (requestCode == REQ_BACKUP_SAVE) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                LastFolder.remember(this, "backup", data.getData());
                performBackupTo(data.getData());
            }
            return;
        }
        if (requestCode == REQ_RESTORE_OPEN) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                LastFolder.remember(this, "backup", data.getData());
                performRestoreFrom(data.getData());
            }
            return;
        }
        if (requestCode != REQ_IMAGE_PICK) {
            return;
        }

        // A cancelled web chooser must still be answered with null, or the WebView will not open a
        // file chooser again.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
            pendingTextFileChooser = false;
            return;
        }

        Uri uri = data.getData();

        // Text mode: the page's file input gets null, and the file is instead imported into the
        // editor through importTextFileToEditor.
        if (pendingTextFileChooser) {
            pendingTextFileChooser = false;

            if (filePathCallback != null) {
                try {
                    filePathCallback.onReceiveValue(null);
                } catch (Exception ignored) {}
                filePathCallback = null;
            }

            importTextFileToEditor(uri);
            return;
        }

        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(new Uri[]{uri});
            filePathCallback = null;
        }
    }

    /**
     * Sends a picked text file to the page as a base64 data URL, together with its name and MIME
     * type. Files whose extension is not on the allowed list get a warning toast and are never
     * read. Example: an empty MIME type gives "data:application/octet-stream;base64,…".
     */
    private void importTextFileToEditor(Uri uri) {
        new Thread(() -> {
            try {
                String name = "file";
                Cursor cursor = getContentResolver().query(uri, null, null, null, null);

                if (cursor != null) {
                    int nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                    if (cursor.moveToFirst() && nameIndex >= 0) {
                        name = cursor.getString(nameIndex);
                    }
                    cursor.close();
                }

                String mimeType = getContentResolver().getType(uri);
                if (mimeType == null) mimeType = "";

                // Locale.ROOT keeps lowercasing the same in every system language before the
                // case-sensitive extension check.
                if (!isAllowedTextExtension(name.toLowerCase(java.util.Locale.ROOT))) {
                    evaluateOnUiThread(
                            "if(window.showAppToast)showAppToast(\"⚠ فقط فایل‌های متنی قابل ورود هستند\",null,1800);"
                    );
                    return;
                }

                InputStream inputStream = getContentResolver().openInputStream(uri);
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] bytes = new byte[8192];
                int read;

                while (inputStream != null && (read = inputStream.read(bytes)) != -1) {
                    buffer.write(bytes, 0, read);
                }

                if (inputStream != null) inputStream.close();

                // NO_WRAP keeps the base64 on one line, so the quoted JavaScript string has no
                // line breaks.
                String dataUrl = "data:"
                        + (mimeType.isEmpty() ? "application/octet-stream" : mimeType)
                        + ";base64,"
                        + android.util.Base64.encodeToString(
                        buffer.toByteArray(),
                        android.util.Base64.NO_WRAP
                );

                String js =
                        "window.onNativeTextFilePicked && window.onNativeTextFilePicked("
                                + JSONObject.quote(dataUrl)
                                + ","
                                + JSONObject.quote(name)
                                + ","
                                + JSONObject.quote(mimeType)
                                + ");";

                evaluateOnUiThread(js);

            } catch (Exception ignored) {}
        }).start();
    }

    /**
     * Background threads use this to call evaluateJavascript, which must run on the WebView's UI
     * thread.
     */
    private void evaluateOnUiThread(String js) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() { webView.evaluateJavascript(js, null); }
        });
    }

    /**
     * Back closes the in-app browser first. Otherwise the page gets a chance to handle it, and the
     * default back action runs only if the page does not return true.
     */
    @Override
    public void onBackPressed() {
        if (webViewContainer.getVisibility() == View.VISIBLE) {
            closeSecondaryWebView();
            return;
        }

        webView.evaluateJavascript(
                "(function(){ return (window.onNativeBackPressed && window.onNativeBackPressed()) || false; })();",
                result -> {
                    // The result arrives as JSON text, so only the exact string "true" counts as
                    // handled; a missing page function yields false. The default back action then
                    // runs later, from this callback.
                    boolean closedInWeb = "true".equals(result);
                    if (!closedInWeb) {
                        super.onBackPressed();
                    }
                }
        );
    }
}
