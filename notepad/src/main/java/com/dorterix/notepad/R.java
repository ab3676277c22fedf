package com.dorterix.notepad;

public final class R {

    public static final class color {
        public static final int black = 0x7f010000;
        public static final int ic_launcher_background = 0x7f010001;
        public static final int primary = 0x7f010002;
        public static final int primary_dark = 0x7f010003;
        public static final int purple_200 = 0x7f010004;
        public static final int purple_500 = 0x7f010005;
        public static final int purple_700 = 0x7f010006;
        public static final int teal_200 = 0x7f010007;
        public static final int teal_700 = 0x7f010008;
        public static final int white = 0x7f010009;
    }

    public static final class drawable {
        public static final int ic_apk = 0x7f020000;
        public static final int ic_arrow_back = 0x7f020001;
        public static final int ic_image = 0x7f020002;
        public static final int ic_launcher_background = 0x7f020003;
        public static final int ic_launcher_foreground = 0x7f020004;
        public static final int ic_open_in_new = 0x7f020005;
        public static final int ic_save = 0x7f020006;
        public static final int web_action_button = 0x7f020007;
        public static final int web_url_edittext = 0x7f020008;
    }

    public static final class id {
        public static final int nativeWebBack = 0x7f030000;
        public static final int nativeWebSave = 0x7f030001;
        public static final int nativeWebUrl = 0x7f030002;
        public static final int secondaryWebview = 0x7f030003;
        public static final int webViewContainer = 0x7f030004;
        public static final int webview = 0x7f030005;
    }

    public static final class layout {
        public static final int activity_main = 0x7f040000;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f050000;
        public static final int ic_launcher_round = 0x7f050001;
    }

    public static final class string {
        public static final int app_name = 0x7f060000;
    }

    public static final class style {
        public static final int AppTheme = 0x7f070000;
        public static final int Theme_App = 0x7f070001;
    }
}
