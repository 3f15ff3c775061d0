package com.velnelio;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2131034237;
        public static int topBar = 2131034886;

        private color() {
        }
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2131099729;
        public static int activity_vertical_margin = 2131099730;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int bg = 2131165305;
        public static int bg_land = 2131165306;
        public static int ic_launcher = 2131165368;
        public static int ic_stat_notify = 2131165377;
        public static int icon = 2131165378;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_settings = 2131230785;
        public static int container = 2131230852;
        public static int imageLoading1 = 2131230940;
        public static int webView1 = 2131231203;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class menu {
        public static int main = 2131558400;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {
        }
    }

    public static final class string {
        public static int alias = 2131820571;
        public static int app_name = 2131820573;
        public static int base_url = 2131820575;
        public static int default_web_client_id = 2131820627;
        public static int firebase_database_url = 2131820634;
        public static int gcm_defaultSenderId = 2131820635;
        public static int google_api_key = 2131820636;
        public static int google_app_id = 2131820637;
        public static int google_crash_reporting_api_key = 2131820638;
        public static int google_storage_bucket = 2131820639;
        public static int path_prefix = 2131820748;
        public static int project_id = 2131820749;
        public static int query_url = 2131820750;
        public static int simple_url = 2131820757;

        private string() {
        }
    }

    public static final class style {
        public static int AppBaseTheme = 2131886089;
        public static int AppTheme = 2131886090;

        private style() {
        }
    }
}
