// Stand-in for Google Mobile Ads (an ad service, not rebuilt): a rewarded ad of one unit. Nothing
// is fetched: a load of a non-empty unit id completes, an empty one fails; a loaded ad shows once
// (opened, reward earned, closed) while its activity is alive. Answers come on the main looper.
// The reward of each unit is kept here and set by a run with setReward.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

import java.util.HashMap;
import java.util.Map;

public class RewardedAd {
    private static final String DOMAIN = "com.google.android.gms.ads";
    private static final Map<String, RewardItem> rewards = new HashMap<>();

    private final String mAdUnitId;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private boolean mLoaded;
    private boolean mShown;

    public RewardedAd(Context context, String adUnitId) {
        mAdUnitId = adUnitId;
    }

    /** The reward that a unit's ads give; a unit not set gives type "reward", amount 1. */
    public static void setReward(String adUnitId, String type, int amount) {
        synchronized (rewards) {
            rewards.put(adUnitId, new RewardItem(type, amount));
        }
    }

    public void loadAd(AdRequest request, final RewardedAdLoadCallback callback) {
        mMain.post(new Runnable() {
            @Override
            public void run() {
                if (mAdUnitId == null || mAdUnitId.isEmpty()) {
                    callback.onRewardedAdFailedToLoad(new LoadAdError(1, "Invalid ad unit id.", DOMAIN));
                    return;
                }
                mLoaded = true;
                callback.onRewardedAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return mLoaded && !mShown;
    }

    public void show(final Activity activity, final RewardedAdCallback callback) {
        mMain.post(new Runnable() {
            @Override
            public void run() {
                if (mShown) {
                    callback.onRewardedAdFailedToShow(new AdError(1, "The ad has already been shown.", DOMAIN));
                } else if (!mLoaded) {
                    callback.onRewardedAdFailedToShow(new AdError(2, "The ad is not ready.", DOMAIN));
                } else if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    callback.onRewardedAdFailedToShow(new AdError(3, "The app must be in foreground to show the ad.", DOMAIN));
                } else {
                    mShown = true;
                    callback.onRewardedAdOpened();
                    RewardItem reward;
                    synchronized (rewards) {
                        reward = rewards.get(mAdUnitId);
                    }
                    callback.onUserEarnedReward(reward != null ? reward : new RewardItem("reward", 1));
                    callback.onRewardedAdClosed();
                }
            }
        });
    }
}
