package ru.privelor.app;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e001e;
        public static int login_tagline = 0x7f0e0051;
        public static int login_email_label = 0x7f0e004e;
        public static int login_email_placeholder = 0x7f0e004f;
        public static int login_get_code = 0x7f0e0050;
        public static int splash_welcome = 0x7f0e009d;
        public static int splash_continue = 0x7f0e009c;
        public static int gcm_defaultSenderId = 0x7f0e0047;
        public static int google_api_key = 0x7f0e0048;
        public static int google_app_id = 0x7f0e0049;
        public static int google_crash_reporting_api_key = 0x7f0e004a;
        public static int google_storage_bucket = 0x7f0e004b;
        public static int project_id = 0x7f0e0096;
    }

    public static final class color {
        private color() {}
        public static int black = 0x7f050023;
        public static int white = 0x7f05006a;
        public static int aura_blue_top = 0x7f05001e;
        public static int aura_blue_bot = 0x7f05001d;
        public static int ic_launcher_background = 0x7f050043;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_call_accept = 0x7f07006d;
        public static int ic_call_hangup = 0x7f070074;
        public static int ic_photo_crop = 0x7f070079;
        public static int ic_swipe_reply = 0x7f07007a;
        public static int ic_launcher_background = 0x7f070075;
        public static int ic_launcher_foreground = 0x7f070076;
        public static int ic_launcher_legacy = 0x7f070077;
        public static int ic_launcher_monochrome = 0x7f070078;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f110000;
        public static int data_extraction_rules = 0x7f110001;
        public static int file_paths = 0x7f110002;
        public static int network_security_config = 0x7f110003;
    }

    public static final class style {
        private style() {}
        public static int Theme_Aura = 0x7f0f010e;
    }

    public static final class raw {
        private raw() {}
        public static int telegram_notification = 0x7f0d0002;
        public static int discord_notification = 0x7f0d0000;
    }
}
