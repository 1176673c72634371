/*
 * Ad kinds the bridge accepts, each with a number and a name equal to its constant name; the
 * adapter acts only on RewardedVideo.
 */
package com.weltara.sdk.admob;

public enum AdsType {
    Banner(1, "Banner"),
    Interstitial(2, "Interstitial"),
    NativeAdsAdvanced(3, "NativeAdsAdvanced"),
    RewardedVideo(4, "RewardedVideo");

    private int mType;
    private String mName;

    AdsType(int type, String name) {
        mType = type;
        mName = name;
    }

    public int getType() {
        return mType;
    }

    public String getName() {
        return mName;
    }
}
