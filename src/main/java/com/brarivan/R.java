package com.brarivan;

public final class R {
    private R() {}

    public static final class string {
        public static final int side_menu_account_title = 2131559013;
        public static final int side_menu_dashboard = 2131559016;
        public static final int side_menu_signout = 2131559027;
        public static final int side_menu_my_account = 2131559023;
        public static final int side_menu_manage_user = 2131559021;
        public static final int side_menu_add_user = 2131559015;
        public static final int side_menu_reminder = 2131559025;
        public static final int side_menu_device_setup = 2131559017;
        public static final int side_menu_partner = 2131559024;
        public static final int side_menu_goal_value = 2131559018;
        public static final int side_menu_settings = 2131559026;
        public static final int side_menu_about = 2131559011;
        public static final int side_menu_help = 2131559019;
        public static final int side_menu_logout = 2131559020;
        public static final int account_delete_signout = 2131558513;
        public static final int yes = 2131559166;
        public static final int no = 2131558958;
        public static final int dialog_confirm_exit = 2131558829;
        public static final int personal_partners_menu = 2131558989;
        public static final int side_menu_message_signout = 2131559022;
        public static final int side_menu_account = 2131559012;
        public static final int side_menu_version = 2131559028;
        public static final int side_menu_account_title_guest = 2131559014;
        public static final int image = 2131558911;

        private string() {}
    }

    public static final class layout {
        public static final int slidemenu_new = 2131361981;
        public static final int slidemenu = 2131361979;
        public static final int slidemenu_listitem = 2131361980;

        private layout() {}
    }

    public static final class id {
        public static final int ll_menu_dashboard = 2131231146;
        public static final int menu_logout = 2131231209;
        public static final int ll_menu_signout = 2131231154;
        public static final int ll_menu_manage_user = 2131231150;
        public static final int ll_menu_tutorial = 2131231155;
        public static final int ll_menu_adduser = 2131231145;
        public static final int ll_menu_reminder = 2131231152;
        public static final int ll_menu_device_setup = 2131231147;
        public static final int ll_menu_partners = 2131231151;
        public static final int ll_menu_goal_value_setting = 2131231148;
        public static final int ll_menu_settings = 2131231153;
        public static final int menu_about = 2131231202;
        public static final int menu_account = 2131231203;
        public static final int ll_menu_help = 2131231149;
        public static final int menu_dashboard = 2131231204;
        public static final int user_name = 2131231474;
        public static final int ll_menu_user_initials = 2131231156;
        public static final int menu_label = 2131231207;
        public static final int menu_username = 2131231215;
        public static final int user_initials = 2131231473;
        public static final int version = 2131231488;
        public static final int menu_listview = 2131231208;
        public static final int menu_icon = 2131231206;
        public static final int arrow_icon = 2131230757;
        public static final int menu_header = 2131231205;
        public static final int overlay = 2131231230;
        public static final int layout_1 = 2131231086;

        private id() {}
    }

    public static final class drawable {
        public static final int settings_icon_2x = 2131165569;
        public static final int right_arrow_menu = 2131165557;
        public static final int circle = 2131165385;
        public static final int list_menu_icon = 2131165491;
        public static final int iphone4s_newblue = 2131165475;
        public static final int top_bar = 2131165596;
        public static final int device_icon_2x = 2131165412;
        public static final int rounded_textview = 2131165560;
        public static final int arrow_menu = 2131165303;
        public static final int feedback_icon = 2131165426;
        public static final int arrowup = 2131165306;
        public static final int account_icon_menu = 2131165273;
        public static final int slidemenu_bg = 2131165581;
        public static final int dashboard = 2131165399;
        public static final int arrowdown = 2131165305;
        public static final int right_top_arrow = 2131165558;
        public static final int help_icon_2x = 2131165446;
        public static final int reminders_icon_2x = 2131165546;
        public static final int bluetooth_icon_menu = 2131165323;
        public static final int partners_icon_2x = 2131165531;
        public static final int light_blue_row_menu = 2131165489;
        public static final int add_icon_menu = 2131165285;
        public static final int reminder = 2131165545;
        public static final int goal_icon_2x = 2131165437;
        public static final int logo_white = 2131165498;
        public static final int device_icon_menu = 2131165413;
        public static final int device_setup = 2131165414;
        public static final int help_icon_menu = 2131165447;
        public static final int help = 2131165445;
        public static final int back = 2131165307;
        public static final int setting_icon_menu = 2131165568;
        public static final int end = 2131165424;
        public static final int manage_icon = 2131165500;
        public static final int dashboard_icon_2x = 2131165403;
        public static final int myaccount_icon_2x = 2131165503;
        public static final int goal = 2131165436;
        public static final int blue_row_menu = 2131165322;
        public static final int div_menu = 2131165418;
        public static final int setting = 2131165567;
        public static final int loging_bg_ip4 = 2131165495;
        public static final int exit_icon_2x = 2131165425;
        public static final int myaccount_monika = 2131165504;
        public static final int account_setting = 2131165277;

        private drawable() {}
    }
}
