package live.learnwithchampak.tvbrowser;

public final class R {
    private R() {}
    
    public static final class string {
        public static int app_name = 0x7f090001;
        private string() {}
    }
    
    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
        private mipmap() {}
    }

    public static final class color {
        public static int browser_icon_accent = 0x7f020002;
        public static int browser_icon_bg = 0x7f020003;
        public static int browser_icon_bg_dark = 0x7f020004;
        private color() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;
        public static int TvTheme = 0x7f0a0006;
        private style() {}
    }

    public static final class drawable {
        public static int champak_logo = 0x7f040000;
        public static int tv_banner = 0x7f040015;
        public static int ic_launcher_foreground = 0x7f040007;
        private drawable() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0c0000;
        private xml() {}
    }
}
