package com.obtatec.appupgrade;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class id {
        public static final int CheckBox=0x7f060006;
        public static final int gn_app_new_version_root=0x7f060003;
        public static final int now_version_1=0x7f060004;
        public static final int progress=0x7f060000;
        public static final int progress_number=0x7f060002;
        public static final int progress_percent=0x7f060001;
        public static final int rlCheckBox=0x7f060005;
    }


    public static final class layout {
        public static final int alert_dialog_progress=0x7f030000;
        public static final int gn_app_new_version_dialog=0x7f030001;
    }

    /**
     * 字符串资源
     */
    public static final class string {
        public static final int alert_dialog_cancel=0x7f04000c;
        public static final int alert_dialog_notify_upgrade=0x7f040018;
        public static final int alert_dialog_ok=0x7f040017;
        public static final int app_name=0x7f040000;
        public static final int app_recovery_upgrade=0x7f04001e;
        public static final int checking_message=0x7f04001f;
        public static final int current=0x7f040021;
        public static final int donot_download=0x7f04000b;
        public static final int donot_upgrade=0x7f04000e;
        public static final int download_complete_message=0x7f040013;
        public static final int download_complete_title=0x7f040012;
        public static final int download_file_not_find=0x7f04001a;
        public static final int download_now=0x7f04000a;
        public static final int error_upgrading=0x7f040022;
        public static final int upgrade_server_url=0x7f040023;
        public static final int file_size=0x7f040014;
        public static final int gn_app_name=0x7f040001;
        public static final int gn_network_error=0x7f040002;
        public static final int gn_no_display_this_version=0x7f040003;
        public static final int gn_no_enough_space=0x7f040015;
        public static final int install_complete=0x7f04001c;
        public static final int install_failed=0x7f04001d;
        public static final int new_down_desc1=0x7f040007;
        public static final int new_down_desc2=0x7f040008;
        public static final int new_down_desc3=0x7f040009;
        public static final int new_feature_desc=0x7f040006;
        public static final int new_version=0x7f040005;
        public static final int no_new_version=0x7f040020;
        public static final int no_sdcard=0x7f040016;
        public static final int now_version=0x7f040004;
        public static final int progress_dialog=0x7f040019;
        public static final int start_download=0x7f04000f;
        public static final int upgrade_failed=0x7f04001b;
        public static final int upgrade_now=0x7f04000d;
        public static final int upgrade_title=0x7f040010;
        public static final int upgrade_title_2=0x7f040011;
    }

    public static final class style {
        public static final int AppTheme=0x7f050002;
        public static final int activity_float_no_title=0x7f050000;
        public static final int activity_float_no_title_light=0x7f050001;
    }
}
