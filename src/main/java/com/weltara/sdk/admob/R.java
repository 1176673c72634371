package com.weltara.sdk.admob;

public final class R {

    public static final class attr {
        public static final int adSize = 1996554240;
        public static final int adSizes = 1996554241;
        public static final int adUnitId = 1996554242;
    }

    public static final class string {
        public static final int s1 = 1996619776;
        public static final int s2 = 1996619777;
        public static final int s3 = 1996619778;
        public static final int s4 = 1996619779;
        public static final int s5 = 1996619780;
        public static final int s6 = 1996619781;
        public static final int s7 = 1996619782;
    }

    public static final class style {
        public static final int Theme_IAPTheme = 1996685312;
    }

    public static final class styleable {
        public static final int[] AdsAttrs = {1996554240, 1996554241, 1996554242};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
    }
}
