package ai.ixtetix.lifelog.android;

public final class R {
    public static final class drawable {
        public static int ic_settings = 0x7f040006;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f080002;
        public static int accessibility_description = 0x7f080000;
        public static int shortcut_settings = 0x7f08000a;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f090000;

        private style() {
        }
    }

    public static final class xml {
        public static int shortcuts = 0x7f0b0002;
        public static int accessibility_config = 0x7f0b0000;
        public static int network_security_config = 0x7f0b0001;

        private xml() {
        }
    }

    private R() {
    }
}
