package com.ralvozo.iptvnovaplayertv;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 2131755036;

        private string() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;

        private mipmap() {
        }
    }

    public static final class style {
        public static int Theme_IPTVNOVAPLAYERTV = 2131820851;

        private style() {
        }
    }
}
