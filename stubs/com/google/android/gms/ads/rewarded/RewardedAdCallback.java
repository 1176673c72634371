// Stand-in for Google Mobile Ads (an ad service, not rebuilt).
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.AdError;

public abstract class RewardedAdCallback {
    public void onRewardedAdOpened() {
    }

    public void onRewardedAdClosed() {
    }

    public void onRewardedAdFailedToShow(AdError adError) {
    }

    public abstract void onUserEarnedReward(RewardItem rewardItem);
}
