/*
 * Wraps the Google Mobile Ads rewarded-ad API behind a lazily created singleton that keeps one
 * RewardedAd per ad unit id. load, isLoaded and show do their work on the activity's UI thread
 * through runOnUiThread; load and show report back through listener callbacks, while isLoaded
 * blocks until the UI thread answers. A map entry is created when a load starts and removed when
 * that load fails, when a shown ad closes or fails to show, or by DestroyAds, and a unit can be
 * loaded again only after that. Only RewardedVideo is handled; other kinds do nothing.
 */
package com.weltara.sdk.admob;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

public class ShareAdMobAdapter {
    private static final String TAG = "ShareAdMobAdapter";

    /**
     * Set by init; load, show and isLoaded call runOnUiThread on it, so calling any of them before
     * init throws NullPointerException.
     */
    private static Activity mActivity;
    private static ShareAdMobAdapter mInstance;

    private static boolean mDebug = false;

    /**
     * Keyed by ad unit id. An entry means a load was started for that unit, not that it finished,
     * which is why isLoaded and show also ask RewardedAd.isLoaded.
     */
    private HashMap<String, RewardedAd> mapRewardAd = new HashMap<>();
    /**
     * Result slot that isLoaded's UI-thread runnable writes and the calling thread reads;
     * countDown before await gives the reader a view of the write. It is reset to false on each
     * call.
     */
    private boolean isAdLoaded = false;

    public static ShareAdMobAdapter getInstance() {
        if (mInstance == null) {
            mInstance = new ShareAdMobAdapter();
        }
        return mInstance;
    }

    public static void SetDebug(boolean enabled) {
        mDebug = enabled;
    }

    public boolean isAvailable(String adUnitId) {
        // Compares the argument with the enum name, so "RewardedVideo" yields true and any other
        // string yields false.
        if (adUnitId.contentEquals(AdsType.RewardedVideo.getName())) {
            return true;
        }
        return false;
    }


    public void init(Activity activity) {
        try {
            mActivity = activity;
            // Initialization completes asynchronously, and the listener only logs, so loads can be
            // started before it has reported.
            MobileAds.initialize(mActivity, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    if(mDebug) Log.e(TAG, "init, onInitializationComplete: " + initializationStatus.toString());
                }
            });
        } catch (Throwable e) {
            if(mDebug) Log.e(TAG, "init, Throwable: " + e.toString());
        }
    }

    public void load(final AdsType adType, final String adUnitId, final IAdLoadListener adLoadListener) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(mDebug) Log.d(TAG, "load, adType: " + adType.getName() + ", adUnitId: " + adUnitId);

                    // Other ad kinds fall through without any listener callback, so a caller
                    // waiting on one hears nothing.
                    if (adType.equals(AdsType.RewardedVideo)) {
                        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
                            @Override
                            public void onRewardedAdLoaded() {
                                if(mDebug) Log.d(TAG, "adLoadCallback, onRewardedAdLoaded, adUnitId: " + adUnitId);
                                adLoadListener.onAdLoaded(adUnitId);
                            }

                            @Override
                            public void onRewardedAdFailedToLoad(LoadAdError loadAdError) {
                                if(mDebug) Log.d(TAG, "adLoadCallback, onRewardedAdFailedToLoad, adUnitId: " + adUnitId + ", errorCode: " + loadAdError.getCode() + ", errorMsg: " + loadAdError.getMessage());
                                adLoadListener.onAdFailedToLoad(adUnitId, loadAdError);
                                // Dropping the entry lets a later load for this unit create a
                                // fresh RewardedAd; otherwise the check below would keep skipping
                                // this id.
                                if(mapRewardAd.containsKey(adUnitId)) {
                                    mapRewardAd.remove(adUnitId);
                                }
                            }
                        };
                        // If an entry already exists, whether still loading or loaded, the call
                        // does nothing and fires no callback. Because put runs before loadAd, a
                        // second load issued during the request is skipped as well.
                        if (!mapRewardAd.containsKey(adUnitId)) {
                            RewardedAd rewardAd = new RewardedAd(mActivity, adUnitId);
                            mapRewardAd.put(adUnitId, rewardAd);
                            rewardAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
                        }
                    }
                } catch (Throwable e) {
                    // Failures while building or requesting the ad are only logged, and the
                    // listener is not told.
                    if(mDebug) Log.e(TAG, "load, Throwable: " + e.toString());
                }
            }
        });
    }

    /**
     * Activity.runOnUiThread runs the runnable immediately when called on the UI thread, so await
     * returns at once there; from any other thread the caller waits until the UI thread has run
     * the check.
     */
    public boolean isLoaded(final AdsType adType, final String adUnitId) {
        isAdLoaded = false;
        CountDownLatch latch = new CountDownLatch(1);

        try {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // For any type other than RewardedVideo, the field keeps its false reset.
                    if (adType.equals(AdsType.RewardedVideo)) {
                        if (mapRewardAd.containsKey(adUnitId)) {
                            RewardedAd rewardAd = mapRewardAd.get(adUnitId);
                            isAdLoaded = rewardAd.isLoaded();
                        } else {
                            isAdLoaded = false;
                        }
                    }
                    latch.countDown();
                }
            });
        } catch (Throwable e) {
            if(mDebug) Log.e(TAG, "isLoaded, runOnUiThread, Throwable: " + e.toString());
            // Nothing was posted, so nothing else releases the wait below.
            latch.countDown();
        }

        try {
            latch.await();
        } catch (Throwable e) {
            // An interrupted wait is logged, and the method returns whatever the field holds at
            // that moment.
            if(mDebug) Log.e(TAG, "isLoaded, await, Throwable: " + e.toString());
        }

        if(mDebug) Log.d(TAG, "isLoaded, adType: " + adType.getName() + ", adUnitId : " + adUnitId + ", isLoaded: " + isAdLoaded);

        return isAdLoaded;
    }

    public void show(final AdsType adType, final String adUnitId, final IAdListener adListener) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adType.equals(AdsType.RewardedVideo)) {
                    // A new callback is built for each show call and bound to this unit id and
                    // listener.
                    RewardedAdCallback rewardedAdCallback = new RewardedAdCallback() {
                        @Override
                        public void onRewardedAdOpened() {
                            if(mDebug) Log.d(TAG, "rewardedAdCallback, onRewardedAdOpened, adUnitId: " + adUnitId);
                            adListener.onAdOpened(adUnitId);
                        }

                        @Override
                        public void onRewardedAdClosed() {
                            if(mDebug) Log.d(TAG, "rewardedAdCallback, onRewardedAdClosed, adUnitId: " + adUnitId);
                            adListener.onAdClosed(adUnitId);
                            // Removing the entry after close makes the next load for this unit
                            // create a new RewardedAd instead of being skipped.
                            if(mapRewardAd.containsKey(adUnitId)) {
                                mapRewardAd.remove(adUnitId);
                            }
                        }

                        @Override
                        public void onRewardedAdFailedToShow(AdError adError) {
                            if(mDebug) Log.d(TAG, "rewardedAdCallback, onRewardedAdFailedToShow, adUnitId: " + adUnitId + ", errorCode: " + adError.getCode() + ", errorMsg: " + adError.getMessage());
                            adListener.onAdFailedToShow(adUnitId, adError);
                            if(mapRewardAd.containsKey(adUnitId)) {
                                mapRewardAd.remove(adUnitId);
                            }
                        }

                        @Override
                        public void onUserEarnedReward(RewardItem rewardItem) {
                            if(mDebug) Log.d(TAG, "rewardedAdCallback, onUserEarnedReward, adUnitId: " + adUnitId);
                            // Earning a reward leaves the entry in place; it is removed only on
                            // close or on a failed show.
                            adListener.onUserEarnedReward(adUnitId, rewardItem);
                        }
                    };
                    // With no entry, or an ad that has not finished loading, nothing is shown and
                    // no listener callback fires.
                    if (mapRewardAd.containsKey(adUnitId)) {
                        RewardedAd rewardAd = mapRewardAd.get(adUnitId);
                        boolean isLoaded = rewardAd.isLoaded();
                        if(mDebug) Log.d(TAG, "show, adType: " + adType.getName() + ", adUnitId: , " + adUnitId + ", isLoaded: " + isLoaded);
                        if(isLoaded) {
                            rewardAd.show(mActivity, rewardedAdCallback);
                        }
                    }
                }
            }
        });
    }

    public void DestroyAds() {
        if(!mapRewardAd.isEmpty()) {
            for(RewardedAd ad : mapRewardAd.values()) {
            }
            // Clearing every entry lets later loads for any unit start fresh.
            mapRewardAd.clear();
        }
    }

    /**
     * Maps codes 0 to 4 to fixed text; any other value, such as 7 or -1, keeps the "Invalid code"
     * default. The manager uses it for load failures.
     */
    public static String GetErrorReason(int errorCode) {
        String errorReason = "Invalid code";
        switch (errorCode) {
            case 0:
                errorReason = "Internal Error";
                break;
            case 1:
                errorReason = "Ad Reused";
                break;
            case 2:
                errorReason = "Not Ready";
                break;
            case 3:
                errorReason = "App Not Forground";
                break;
            case 4:
                errorReason = "Mediation Show Error";
                break;
            default:
                break;
        }
        return errorReason;
    }
}
