package com.telnelix.lanbackup;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int bg = 0x7f050021;
        public static int card = 0x7f05002c;
        public static int primary = 0x7f050046;
        public static int textPrimary = 0x7f05005b;
        public static int textSecondary = 0x7f05005c;
        public static int logBg = 0x7f050037;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 0x7f070063;
        public static int bg_button = 0x7f07004f;
        public static int bg_button_secondary = 0x7f070050;
        public static int bg_card = 0x7f070051;
        public static int bg_log = 0x7f070054;
        public static int bg_filter_on = 0x7f070053;
        public static int bg_filter_off = 0x7f070052;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
        public static int activity_report = 0x7f0b001d;
        public static int activity_selector = 0x7f0b001e;
        public static int item_select = 0x7f0b0022;
    }

    public static final class id {
        private id() {}
        public static int btnAll = 0x7f080041;
        public static int btnBackup = 0x7f080042;
        public static int btnCancel = 0x7f080043;
        public static int btnConfirm = 0x7f080044;
        public static int btnDone = 0x7f080045;
        public static int btnImage = 0x7f080046;
        public static int btnManual = 0x7f080047;
        public static int btnSelect = 0x7f080048;
        public static int btnVideo = 0x7f080049;
        public static int cb = 0x7f08004b;
        public static int listContainer = 0x7f08006c;
        public static int progress = 0x7f08007b;
        public static int scrollFail = 0x7f080083;
        public static int scrollLog = 0x7f080086;
        public static int tvAvg = 0x7f0800b7;
        public static int tvDuration = 0x7f0800b8;
        public static int tvFail = 0x7f0800b9;
        public static int tvFailTitle = 0x7f0800ba;
        public static int tvImg = 0x7f0800bb;
        public static int tvLog = 0x7f0800bc;
        public static int tvName = 0x7f0800bd;
        public static int tvOk = 0x7f0800be;
        public static int tvProgress = 0x7f0800bf;
        public static int tvSelCount = 0x7f0800c0;
        public static int tvSelHint = 0x7f0800c1;
        public static int tvServer = 0x7f0800c2;
        public static int tvSize = 0x7f0800c3;
        public static int tvStats = 0x7f0800c4;
        public static int tvTitle = 0x7f0800c5;
        public static int tvTotal = 0x7f0800c6;
        public static int tvVid = 0x7f0800c7;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0c001c;
        public static int app_subtitle = 0x7f0c001d;
        public static int app_title = 0x7f0c001e;
    }

    public static final class style {
        private style() {}
        public static int Theme_BackupApp = 0x7f0d010e;
        public static int ReportRow = 0x7f0d00ad;
        public static int ReportKey = 0x7f0d00ac;
        public static int ReportVal = 0x7f0d00ae;
        public static int ReportDivider = 0x7f0d00ab;
    }
}
