package org.telbenor.spayremap;

public final class R {
    private R() {}

    public static final class color {
        public static final int black = 0x7f040002;
        public static final int heading_blue = 0x7f040013;
        public static final int white = 0x7f040016;

        private color() {}
    }

    public static final class dimen {
        public static final int box_inset_layout_padding = 0x7f050000;
        public static final int inner_frame_layout_padding = 0x7f050012;

        private dimen() {}
    }

    public static final class drawable {
        public static final int spayremap_512x512 = 0x7f06005e;

        private drawable() {}
    }

    public static final class id {
        public static final int app_icon = 0x7f08002a;
        public static final int app_name = 0x7f08002b;
        public static final int appsViewLayout = 0x7f08002c;
        public static final int button = 0x7f080032;
        public static final int currentMappingTextView = 0x7f080035;
        public static final int delayStartBottomButtonSpinner = 0x7f080037;
        public static final int delayStartTopButtonSpinner = 0x7f080038;
        public static final int linearLayout = 0x7f080049;
        public static final int performGlobalBackBottomButtonSwitch = 0x7f080053;
        public static final int performGlobalBackTopButtonSwitch = 0x7f080054;
        public static final int recyclerview = 0x7f080055;
        public static final int row_container = 0x7f08005a;

        private id() {}
    }

    public static final class layout {
        public static final int activity_main = 0x7f0a0000;
        public static final int packages_recyclerview_layout = 0x7f0a0008;
        public static final int recyclerview_row = 0x7f0a0009;
        public static final int simple_dropdown_item_1line_16sp = 0x7f0a000a;

        private layout() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f0b0000;

        private mipmap() {}
    }

    public static final class string {
        public static final int app_name = 0x7f0c0000;
        public static final int hello_world = 0x7f0c0016;

        private string() {}
    }

    public static final class xml {
        public static final int service_config = 0x7f0f0000;

        private xml() {}
    }
}
