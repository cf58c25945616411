package com.ralledor.mobileverify;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
    }

    public static final class color {
        private color() {}
        public static int black = 2131034145;
        public static int nova_dark = 2131034859;
        public static int nova_indigo = 2131034860;
        public static int purple_200 = 2131034869;
        public static int purple_500 = 2131034870;
        public static int purple_700 = 2131034871;
        public static int teal_200 = 2131034884;
        public static int teal_700 = 2131034885;
        public static int white = 2131034888;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class style {
        private style() {}
        public static int Theme_NovaPOS = 2131755633;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int device_filter = 2131886082;
        public static int file_paths = 2131886083;
    }
}
