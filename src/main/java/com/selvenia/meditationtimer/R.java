package com.selvenia.meditationtimer;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_gong = 2131034203;
        public static int ic_launcher_background = 2131034204;
        public static int ic_launcher_foreground = 2131034205;
        public static int ic_launcher_monochrome = 2131034206;
        public static int ic_notif = 2131034207;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131361792;
    }

    public static final class raw {
        private raw() {}
        public static int bell = 2131492864;
        public static int gong = 2131492865;
        public static int gong_bell = 2131492866;
        public static int gong_bright = 2131492867;
        public static int gong_deep = 2131492868;
        public static int gong_twin = 2131492869;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131755008;
    }
}
