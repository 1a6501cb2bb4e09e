package app.sylaren.lojista;

public final class R {
    private R() {}

    public static final class bool {
        public static int dz_light_system_bars = 2130968578;

        private bool() {}
    }

    public static final class color {
        public static int colorAccent = 2131034159;
        public static int colorPrimary = 2131034160;
        public static int colorPrimaryDark = 2131034161;
        public static int dz_ink = 2131034215;
        public static int dz_lime = 2131034216;
        public static int dz_navigation_bar = 2131034217;
        public static int dz_violet = 2131034218;
        public static int dz_window_background = 2131034219;
        public static int ic_launcher_background = 2131034226;

        private color() {}
    }

    public static final class drawable {
        public static int splash = 2131165436;
        public static int splash_icon = 2131165437;

        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 2131427358;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558401;
        public static int ic_launcher_foreground = 2131558402;
        public static int ic_launcher_monochrome = 2131558403;
        public static int ic_launcher_round = 2131558404;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int custom_url_scheme = 2131755072;
        public static int dz_exit_hint = 2131755073;
        public static int package_name = 2131755191;
        public static int title_activity_main = 2131755204;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131820555;
        public static int AppTheme_NoActionBar = 2131820556;
        public static int AppTheme_NoActionBarLaunch = 2131820557;
        public static int Base_AppTheme_NoActionBar = 2131820563;

        private style() {}
    }

    public static final class xml {
        public static int config = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int file_paths = 2131951618;

        private xml() {}
    }
}
