package rs.jalvorix.app;

public final class R {
    private R() {}

    public static final class color {
        public static int obavestenje = 0x7f05004e;
        private color() {}
    }

    public static final class drawable {
        public static int ic_obavestenje = 0x7f070072;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;
        public static int gcm_defaultSenderId = 0x7f0e0037;
        public static int google_api_key = 0x7f0e0038;
        public static int google_app_id = 0x7f0e0039;
        public static int google_crash_reporting_api_key = 0x7f0e003a;
        public static int google_storage_bucket = 0x7f0e003b;
        public static int project_id = 0x7f0e003c;
        private string() {}
    }

    public static final class style {
        public static int JalvoRix = 0x7f0f00a1;
        private style() {}
    }

    public static final class xml {
        public static int fajlovi = 0x7f110000;
        private xml() {}
    }
}
