package com.sollanix.sedot;

public final class R {

    private R() {}

    public static final class drawable {
        public static int ic_notif = 0x7f07005d;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;
        private string() {}
    }

    public static final class style {
        public static int Sedot = 0x7f0f00bc;
        private style() {}
    }

    public static final class xml {
        public static int jalur_berkas = 0x7f110000;
        private xml() {}
    }
}
