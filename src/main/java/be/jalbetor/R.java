package be.jalbetor;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_nudge = 0x7f040006;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        public static int ic_launcher_round = 0x7f080002;

        private mipmap() {}
    }

    public static final class color {
        public static int jalbetor_window = 0x7f020002;
        public static int ic_launcher_background = 0x7f020005;

        private color() {}
    }

    public static final class style {
        public static int Theme_Jalbetor = 0x7f0a0009;

        private style() {}
    }
}
