package ru.talrevo.fr_drv_ng.android_util;

public final class R {
    private R() {
    }

    public static final class xml {
        public static final int device_filter = 2131886080;

        private xml() {
        }
    }
}
