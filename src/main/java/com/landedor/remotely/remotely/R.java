package com.landedor.remotely.remotely;

/**
 * Resource IDs for mipmaps, styles and drawables.
 */
public final class R {
    private R() {
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131492864;
    }

    public static final class style {
        private style() {
        }

        public static int LaunchTheme = 2131689634;
        public static int NormalTheme = 2131689635;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_artwork = 2131165311;
        public static int ic_launcher_background = 2131165312;
        public static int launch_background = 2131165313;
    }
}
