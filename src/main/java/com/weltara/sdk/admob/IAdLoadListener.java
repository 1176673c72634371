/*
 * Load outcome callbacks, tagged with the ad unit id.
 */
package com.weltara.sdk.admob;

import com.google.android.gms.ads.LoadAdError;

public interface IAdLoadListener {
    void onAdLoaded(String adUnitId);
    void onAdFailedToLoad(String adUnitId, LoadAdError loadAdError);
}
