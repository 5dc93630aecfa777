package com.dalvofen.ai;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int dalvofen_brand = 2130968595;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131230721;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_DalvofenAI = 2131296266;

        private style() {
        }
    }
}
