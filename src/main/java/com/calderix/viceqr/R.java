package com.calderix.viceqr;

public final class R {
    private R() {}

    public static final class style {
        public static int Theme_ViceQR = 0x7f0d010e;
        private style() {}
    }

    public static final class drawable {
        public static int app_icon = 0x7f07004f;
        private drawable() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0f0000;
        public static int file_paths = 0x7f0f0001;
        private xml() {}
    }
}
