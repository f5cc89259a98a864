package com.bririrex.app.sdk.player;

/**
 * 资源常量类，与Android系统自动生成的R对应。
 */
public final class R {
    /**
     * 应用的字符串资源
     * */
    public static final class string {
        public static final int action_settings = 0x7f07072e;
        public static final int app_name = 0x7f0700c7;

        public static final int hello_world = 0x7f0707f3;
        public static final int ijkplayer_dummy = 0x7f0707f5;
    }

    /**
     * 应用的大小约定值
     * */
    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f0a001d;
        public static final int activity_vertical_margin = 0x7f0a0055;
    }

    public static final class drawable {
        public static final int ic_launcher = 0x7f0205e7;
    }

    public static final class id {
        public static final int action_settings = 0x7f0e0c26;
        public static final int wait_progress = 0x7f0e0123;
    }

    public static final class layout {
        public static final int activity_main = 0x7f030032;
    }

    /**
     * 应用的UI样式
     * **/
    public static final class style {
        public static final int AppBaseTheme = 0x7f0b000c;
        public static final int AppTheme = 0x7f0b00a1;
    }

    /**
     * 应用的菜单资源
     * */
    public static final class menu {
        public static final int main = 0x7f0f0005;
    }
}
