package com.zenbevio.udp.sdk;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int unity_white_logo = 0x7f060088;
    }

    public static final class id {
        private id() {}

        public static final int emailText = 0x7f07003f;
        public static final int loginButton = 0x7f070054;
        public static final int message = 0x7f070056;
        public static final int passwordText = 0x7f070064;
    }

    public static final class layout {
        private layout() {}

        public static final int udp_login_activity = 0x7f09003b;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 0x7f0b0020;
        public static final int email = 0x7f0b0039;
        public static final int hello_world = 0x7f0b003a;
        public static final int login = 0x7f0b003b;
        public static final int password = 0x7f0b003d;
    }

    public static final class style {
        private style() {}

        public static final int AppBaseTheme = 0x7f0c0005;
        public static final int AppTheme = 0x7f0c0006;
    }
}
