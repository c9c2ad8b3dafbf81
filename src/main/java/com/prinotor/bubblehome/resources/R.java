package com.prinotor.bubblehome.resources;

public final class R {
    private R() {}

    public static final class dimen {
        private dimen() {}

        public static final int activity_horizontal_margin = 0x7f05004a;
        public static final int activity_vertical_margin = 0x7f05004b;
    }

    public static final class id {
        private id() {}

        public static final int action_settings = 0x7f070017;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_main = 0x7f09001b;
    }

    public static final class menu {
        private menu() {}

        public static final int main = 0x7f0a0000;
    }

    public static final class string {
        private string() {}

        public static final int action_settings = 0x7f0b001f;
        public static final int app_name = 0x7f0b0020;
        public static final int hello_world = 0x7f0b003a;
    }

    public static final class style {
        private style() {}

        public static final int AppBaseTheme = 0x7f0c0005;
        public static final int AppTheme = 0x7f0c0006;
    }
}
