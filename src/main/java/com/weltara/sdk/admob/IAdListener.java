/*
 * Callbacks for a shown ad, each tagged with the ad unit id so that one listener can serve several
 * units.
 */
package com.weltara.sdk.admob;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.rewarded.RewardItem;

public interface IAdListener {
    void onUserEarnedReward(String adUnitId, RewardItem rewardItem);
    void onAdOpened(String adUnitId);
    void onAdFailedToShow(String adUnitId, AdError adError);
    void onAdClosed(String adUnitId);
}
