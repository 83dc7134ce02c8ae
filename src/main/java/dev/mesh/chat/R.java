package dev.mesh.chat;

/**
 * Follows the Android convention of grouping resources by type on separate
 * inner classes.
 */
public final class R {

    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 0x7f090001;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f04001c;
        public static int ic_launcher_foreground = 0x7f04001d;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
    }
}
