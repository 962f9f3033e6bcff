package com.bratenia;

/**
 * R 资源占位文件
 * 该文件由 Android Gradle Plugin 在构建时自动生成
 */
public final class R {

    private R() {}

    public static final class string {
        private string() {}
        public static final int app_name = 0x7f090001;
        public static final int ready_status = 0x7f090055;
        public static final int recording_status = 0x7f090056;
        public static final int stopped_status = 0x7f09005f;
        public static final int start_recording = 0x7f090059;
        public static final int stop_recording = 0x7f09005e;
        public static final int click_for_details = 0x7f09000a;
        public static final int notification_channel = 0x7f09004e;
        public static final int notification_stop = 0x7f09004f;
        public static final int notification_title = 0x7f090051;
        public static final int notification_text = 0x7f090050;
        public static final int permission_required = 0x7f090052;
        public static final int history_title = 0x7f090010;
        public static final int view_history = 0x7f090065;
    }

    public static final class drawable {
        private drawable() {}
        public static final int ic_sleep_notification = 0x7f04000c;
        public static final int ic_sleep_logo = 0x7f040007;
        public static final int ic_sleep_logo_foreground = 0x7f040008;
        public static final int ic_sleep_logo_option_a = 0x7f040009;
        public static final int ic_sleep_logo_option_b = 0x7f04000a;
        public static final int ic_sleep_logo_option_c = 0x7f04000b;
        public static final int alipay_reward_qr = 0x7f040000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static final int ic_launcher = 0x7f080000;
        public static final int ic_launcher_round = 0x7f080001;
    }

    public static final class color {
        private color() {}
        public static final int colorPrimary = 0x7f020006;
        public static final int colorPrimaryDark = 0x7f020007;
        public static final int colorAccent = 0x7f020004;
        public static final int colorBackground = 0x7f020005;
        public static final int colorSleepAwake = 0x7f020008;
        public static final int colorSleepDeep = 0x7f020009;
        public static final int colorSleepLight = 0x7f02000a;
        public static final int colorSleepREM = 0x7f02000b;
        public static final int colorTextPrimary = 0x7f02000c;
        public static final int colorTextSecondary = 0x7f02000d;
        public static final int iconBackground = 0x7f02000e;
    }

    public static final class xml {
        private xml() {}
        public static final int update_file_paths = 0x7f0c0000;
    }

    public static final class style {
        private style() {}
        public static final int Theme_BrateNia = 0x7f0a000a;
    }
}
