package org.bradelio.tarv;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int tarv_mark = 0x7f040062;
        public static int tarv_splash_icon = 0x7f040063;
        public static int ic_launcher_foreground = 0x7f040007;
        public static int ic_launcher_monochrome = 0x7f040008;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;
    }

    public static final class font {
        private font() {}
        public static int jetbrains_mono_regular = 0x7f050002;
        public static int jetbrains_mono_medium = 0x7f050001;
        public static int jetbrains_mono_bold = 0x7f050000;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f0d0000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0a0001;
    }

    public static final class style {
        private style() {}
        public static int Theme_Tarv = 0x7f0b000f;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f020004;
        public static int tarv_ink = 0x7f02000a;
    }
}
