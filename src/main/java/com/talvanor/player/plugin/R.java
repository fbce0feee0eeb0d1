package com.talvanor.player.plugin;

public final class R {
    private R() {
    }

    public static final class layout {
        public static int activity_test = 0x7f0d001c;

        private layout() {
        }
    }

    public static final class id {
        public static int btn = 0x7f0a0075;
        public static int view1 = 0x7f0a0258;
        public static int view2 = 0x7f0a0259;

        private id() {
        }
    }
}
