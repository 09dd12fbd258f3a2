package com.garmerel.androidbase;

public final class R {
    private R() {}
    public static final class attr {
        private attr() {}
        public static int border_color = 0x7f020038;
        public static int border_width = 0x7f020039;
        public static int corner_radius = 0x7f020072;
        public static int is_oval = 0x7f0200af;
        public static int round_background = 0x7f0200ef;
    }
    public static final class color {
        private color() {}
        public static int bg_dark = 0x7f040020;
        public static int bg_light = 0x7f040021;
        public static int black = 0x7f040022;
        public static int btn_blue_down = 0x7f04002d;
        public static int btn_blue_top = 0x7f04002e;
        public static int btn_border = 0x7f04002f;
        public static int btn_green_down = 0x7f040030;
        public static int btn_green_top = 0x7f040031;
        public static int btn_red_down = 0x7f040032;
        public static int btn_red_top = 0x7f040033;
        public static int btn_yellow_down = 0x7f040034;
        public static int btn_yellow_top = 0x7f040035;
        public static int charcoal = 0x7f04003e;
        public static int grey33 = 0x7f04005d;
        public static int grey44 = 0x7f04005e;
        public static int grey77 = 0x7f04005f;
        public static int grey88 = 0x7f040060;
        public static int grey99 = 0x7f040061;
        public static int greyAA = 0x7f040062;
        public static int greyCC = 0x7f040063;
        public static int greyEE = 0x7f040064;
        public static int greyF3 = 0x7f040065;
        public static int holo_blue_bright = 0x7f040068;
        public static int holo_blue_dark = 0x7f040069;
        public static int holo_blue_light = 0x7f04006a;
        public static int holo_green_dark = 0x7f04006b;
        public static int holo_green_light = 0x7f04006c;
        public static int holo_orange_dark = 0x7f04006d;
        public static int holo_orange_light = 0x7f04006e;
        public static int holo_purple = 0x7f04006f;
        public static int holo_red_dark = 0x7f040070;
        public static int holo_red_light = 0x7f040071;
        public static int main_red = 0x7f040076;
        public static int tran = 0x7f04009e;
        public static int tran_semi = 0x7f04009f;
        public static int transparent = 0x7f0400a0;
        public static int white = 0x7f0400a4;
    }
    public static final class drawable {
        private drawable() {}
        public static int bg_panel = 0x7f060054;
        public static int bg_row = 0x7f060055;
        public static int bg_toast = 0x7f060056;
        public static int btn_blue = 0x7f060060;
        public static int btn_green = 0x7f060070;
        public static int btn_red = 0x7f06007e;
        public static int btn_tran = 0x7f060086;
        public static int btn_tran_blue = 0x7f060087;
        public static int btn_yellow = 0x7f06008a;
        public static int editbox = 0x7f0600db;
        public static int ic_image = 0x7f060142;
        public static int ic_launcher = 0x7f060144;
        public static int ic_reload2 = 0x7f06014a;
        public static int ic_search = 0x7f06014b;
    }
    public static final class id {
        private id() {}
        public static int info_btn1 = 0x7f0700bc;
        public static int info_error = 0x7f0700bd;
        public static int info_input_action_btn = 0x7f0700be;
        public static int info_input_box = 0x7f0700bf;
        public static int info_label = 0x7f0700c0;
        public static int info_spinner = 0x7f0700c1;
        public static int info_switch = 0x7f0700c2;
        public static int info_text = 0x7f0700c3;
        public static int text = 0x7f070138;
        public static int toast_layout_root = 0x7f070141;
        public static int toolbar_item_img = 0x7f070142;
        public static int toolbar_item_label = 0x7f070143;
    }
    public static final class layout {
        private layout() {}
        public static int info_header = 0x7f090041;
        public static int info_input_horizontal = 0x7f090042;
        public static int info_input_vertical = 0x7f090043;
        public static int info_spinner = 0x7f090044;
        public static int info_switch = 0x7f090045;
        public static int info_text_horizontal = 0x7f090046;
        public static int info_text_vertical = 0x7f090047;
        public static int tool_bar_item = 0x7f090087;
        public static int widget_toast = 0x7f090089;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0c0116;
        public static int cancel = 0x7f0c011e;
        public static int close = 0x7f0c011f;
        public static int confirm = 0x7f0c014f;
        public static int delete = 0x7f0c0152;
        public static int done = 0x7f0c0153;
        public static int error_network = 0x7f0c0154;
        public static int error_server = 0x7f0c0155;
        public static int loading = 0x7f0c0160;
        public static int no = 0x7f0c0165;
        public static int reject = 0x7f0c016c;
        public static int reload = 0x7f0c016d;
        public static int result = 0x7f0c016e;
        public static int retry = 0x7f0c016f;
        public static int update = 0x7f0c0172;
        public static int yes = 0x7f0c0173;
    }
    public static final class style {
        private style() {}
        public static int DialogTheme = 0x7f0d00a5;
        public static int MainTheme = 0x7f0d00a6;
        public static int btn_normal = 0x7f0d0166;
        public static int info_error = 0x7f0d0169;
        public static int info_header = 0x7f0d016a;
        public static int info_label = 0x7f0d016b;
        public static int info_text = 0x7f0d016c;
        public static int info_text_bold = 0x7f0d016d;
        public static int info_text_small = 0x7f0d016e;
        public static int text_BIG_B = 0x7f0d016f;
        public static int text_BIG_W = 0x7f0d0170;
        public static int text_NORMAL_B = 0x7f0d0171;
        public static int text_NORMAL_W = 0x7f0d0172;
        public static int text_SMALL_B = 0x7f0d0173;
        public static int text_SMALL_W = 0x7f0d0174;
    }
    public static final class styleable {
        private styleable() {}
        public static int[] RoundedImageView = { 0x0101011d, 0x7f020038, 0x7f020039, 0x7f020072, 0x7f0200af, 0x7f0200ef };
        public static int RoundedImageView_android_scaleType = 0;
        public static int RoundedImageView_border_color = 1;
        public static int RoundedImageView_border_width = 2;
        public static int RoundedImageView_corner_radius = 3;
        public static int RoundedImageView_is_oval = 4;
        public static int RoundedImageView_round_background = 5;
    }
}
