package com.telvevel.woo;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int cry=0x7f020000;
        public static final int icon=0x7f020001;
        public static final int logo=0x7f020002;
    }
    public static final class id {
        public static final int alertMessage=0x7f050002;
        public static final int cryingAlert=0x7f050000;
        public static final int cryingPicture=0x7f050001;
        public static final int logoPicture=0x7f050005;
        public static final int logoPopup=0x7f050004;
        public static final int okButton=0x7f050003;
        public static final int wooView=0x7f050006;
    }
    public static final class layout {
        public static final int crying_alert=0x7f030000;
        public static final int logo_popup=0x7f030001;
        public static final int main=0x7f030002;
    }
    public static final class string {
        public static final int app_name=0x7f040002;
        public static final int cryingAlertTitle=0x7f040000;
        public static final int okButtonText=0x7f040001;
    }
}
