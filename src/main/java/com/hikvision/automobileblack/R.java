package com.hikvision.automobileblack;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {}
        public static int custom_splash = 2131230839;
        public static int launch_background = 2131230946;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131689479;
        public static int splash = 2131689506;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131886129;
    }
    public static final class style {
        private style() {}
        public static int LaunchTheme = 2131951929;
        public static int NormalTheme = 2131951949;
    }
    public static final class xml {
        private xml() {}
        public static int network_security_config = 2132082692;
        public static int provider_paths = 2132082693;
    }
}
