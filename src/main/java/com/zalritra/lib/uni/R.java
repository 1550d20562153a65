package com.zalritra.lib.uni;

public final class R {
    private R() {
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 0x7f100002;
    }
}
