/*
 * Bridges Unity script calls to the shared rewarded-ad adapter and reports ad events back to
 * Unity. The public static entry points take the ad kind as an enum constant name, convert it to
 * AdsType, and forward to the single ShareAdMobAdapter instance along with one of two fixed
 * listeners. Those listeners turn each adapter callback into a small JSON string and send it with
 * UnitySendMessage to the game object named at Init. Init must run first: until it does, Load,
 * Show and DestroyAds log (when debug is on) and return, while IsLoaded and IsAvailable return
 * false.
 */
package com.weltara.sdk.admob;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AdMobAdapterManager {
    private static final String TAG = "AdMobAdapterManager";

    /**
     * Set by Init and only passed on to the adapter's init.
     */
    private static Activity mActivity;
    /**
     * Target of every UnitySendMessage; while it is null or empty, all six listener callbacks drop
     * their event without sending anything.
     */
    private static String mGameObjectName;
    /**
     * Null until Init; the null checks in the entry points rely on this.
     */
    private static ShareAdMobAdapter mInstance;

    private static boolean mDebug = false;

    public static void SetDebug(boolean enabled) {
        mDebug = enabled;
        // The adapter keeps its own flag, so both are set together here.
        ShareAdMobAdapter.SetDebug(enabled);
    }

    /**
     * Overwrites any earlier activity and name; because the adapter is a singleton, calling Init
     * again reuses the same instance and runs MobileAds initialization again.
     */
    public static void Init(Activity activity, String gameObjectName) {
        mActivity = activity;
        mGameObjectName = gameObjectName;
        mInstance = ShareAdMobAdapter.getInstance();
        mInstance.init(mActivity);
    }

    /**
     * adsType must match a constant name exactly, e.g. "RewardedVideo"; a value such as
     * "rewardedvideo" makes Enum.valueOf throw IllegalArgumentException to the caller. The outcome
     * arrives later through mAdLoadListener, not as a return value.
     */
    public static void Load(String adsType, String adUnitId) {
        if(adsType == null || adsType.isEmpty()) {
            if(mDebug) Log.e(TAG, "Load, adsType is null or empty");
            return;
        }
        if(mDebug) Log.d(TAG, "Load, adsType: " + adsType + ", adUnitId: " + adUnitId);
        if(mInstance == null) {
            if(mDebug) Log.e(TAG, "Load, mInstance is null");
            return;
        }
        AdsType type = Enum.valueOf(AdsType.class, adsType);
        mInstance.load(type, adUnitId, mAdLoadListener);
    }

    /**
     * The outcome arrives through mAdListener; if the ad for this unit is not loaded, the adapter
     * shows nothing and no callback fires.
     */
    public static void Show(String adsType, String adUnitId) {
        if(adsType == null || adsType.isEmpty()) {
            if(mDebug) Log.e(TAG, "Show, adsType is null or empty");
            return;
        }
        if(mDebug) Log.d(TAG, "Show, adsType: " + adsType + ", adUnitId: " + adUnitId);
        if(mInstance == null) {
            if(mDebug) Log.e(TAG, "Show, mInstance is null");
            return;
        }
        AdsType type = Enum.valueOf(AdsType.class, adsType);
        mInstance.show(type, adUnitId, mAdListener);
    }

    /**
     * Blocks the calling thread until the adapter has checked the ad's state on the UI thread.
     */
    public static boolean IsLoaded(String adsType, String adUnitId) {
        if(adsType == null || adsType.isEmpty()) {
            if(mDebug) Log.e(TAG, "IsLoaded, adsType is null or empty");
            return false;
        }
        if(mInstance == null) {
            if(mDebug) Log.e(TAG, "IsLoaded, mInstance is null");
            return false;
        }
        AdsType type = Enum.valueOf(AdsType.class, adsType);
        boolean isLoaded = mInstance.isLoaded(type, adUnitId);
        if(mDebug) Log.d(TAG, "IsLoaded, adsType: " + adsType + ", adUnitId: " + adUnitId + ", isLoaded: " + isLoaded);
        return isLoaded;
    }

    /**
     * The string is passed straight through, and the adapter compares it with the name
     * "RewardedVideo": that string gives true, any other gives false, and null throws
     * NullPointerException inside the adapter.
     */
    public static boolean IsAvailable(String adsUnitId) {
        if(mInstance == null) {
            if(mDebug) Log.e(TAG, "IsAvailable, mInstance is null");
            return false;
        }
        boolean isFound = mInstance.isAvailable(adsUnitId);
        if(mDebug) Log.d(TAG, "IsAvailable, " + isFound);
        return isFound;
    }

    public static void DestroyAds() {
        if (mInstance == null) {
            if (mDebug) Log.e(TAG, "Load, mInstance is null");
            return;
        }
        mInstance.DestroyAds();
    }

    /**
     * Example: code 1 returns "Ad Reused", while code 7 returns "Invalid code".
     */
    public static String GetErrorReason(int errorCode) {
        return ShareAdMobAdapter.GetErrorReason(errorCode);
    }

    /**
     * One listener serves every Load call; the adUnitId in each message lets the Unity side tell
     * results for different units apart.
     */
    private static IAdLoadListener mAdLoadListener = new IAdLoadListener() {
        @Override
        public void onAdLoaded(String adUnitId) {
            if(mGameObjectName == null || mGameObjectName.isEmpty()) return;

            String msg = "";

            Map<String, Object> map = new HashMap<String, Object>();
            map.put("adUnitId", adUnitId);

            // If the JSONObject build throws, msg stays "" and Unity still receives the call, just
            // with an empty string.
            try {
                JSONObject json = new JSONObject(map);
                msg = json.toString();
            } catch(Throwable e) {
                if(mDebug) Log.e(TAG, "onAdLoaded, Throwable: " + e.toString());
            }
            if(mDebug) Log.d(TAG, "onAdLoaded, msg: " + msg);
            // For unit "unitA" this sends {"adUnitId":"unitA"} to the OnAdLoaded method.
            UnityPlayer.UnitySendMessage(mGameObjectName, "OnAdLoaded", msg);
        }

        @Override
        public void onAdFailedToLoad(String adUnitId, LoadAdError loadAdError) {
            // The code and reason are read before the name check, so loadAdError must be non-null
            // even when no message will be sent.
            int errorCode = loadAdError.getCode();
            String errorReason = GetErrorReason(errorCode);

            if(mGameObjectName == null || mGameObjectName.isEmpty()) return;

            String msg = "";

            Map<String, Object> map = new HashMap<String, Object>();
            map.put("adUnitId", adUnitId);
            // Example: code 2 produces {"adUnitId":"unitA","errorCode":2,"errorReason":"Not
            // Ready"}, although the key order may differ because the map is a HashMap.
            map.put("errorCode", errorCode);
            map.put("errorReason", errorReason);

            try {
                JSONObject json = new JSONObject(map);
                msg = json.toString();
            } catch(Throwable e) {
                if(mDebug) Log.e(TAG, "onAdFailedToLoad, Throwable: " + e.toString());
            }
            if(mDebug) Log.e(TAG, "onAdFailedToLoad, msg: " + msg);
            UnityPlayer.UnitySendMessage(mGameObjectName, "OnAdFailedToLoad", msg);
        }
    };

    /**
     * One listener serves every Show call; since the adapter drops its ad after a close or a
     * failed show, the next Show for that unit needs a new Load first.
     */
    private static IAdListener mAdListener = new IAdListener() {
        @Override
        public void onUserEarnedReward(String adUnitId, RewardItem rewardItem) {
            if(mGameObjectName == null || mGameObjectName.isEmpty()) return;

            String rewardedType = rewardItem.getType();
            int rewardAmount = rewardItem.getAmount();

            String msg = "";

            Map<String, Object> map = new HashMap<String, Object>();
            map.put("adUnitId", adUnitId);
            // A null reward type is replaced with "", so the message always carries a string type.
            map.put("type", rewardedType == null ? "" : rewardedType);
            map.put("amount", rewardAmount);

            try {
                JSONObject json = new JSONObject(map);
                msg = json.toString();
            } catch(Throwable e) {
                if(mDebug) Log.e(TAG, "onUserEarnedReward, Throwable: " + e.toString());
            }
            if(mDebug) Log.e(TAG, "onUserEarnedReward, msg: " + msg);
            // Unity receives this event under the method name OnAdMobRewarded, so the receiving
            // script must define a method with that exact name.
            UnityPlayer.UnitySendMessage(mGameObjectName, "OnAdMobRewarded", msg);
        }

        @Override
        public void onAdOpened(String adUnitId) {
            if(mGameObjectName == null || mGameObjectName.isEmpty()) return;

            String msg = "";

            Map<String, Object> map = new HashMap<String, Object>();
            map.put("adUnitId", adUnitId);

            try {
                JSONObject json = new JSONObject(map);
                msg = json.toString();
            } catch(Throwable e) {
                if(mDebug) Log.e(TAG, "onAdOpened, Throwable: " + e.toString());
            }
            if(mDebug) Log.e(TAG, "onAdOpened, msg: " + msg);
            UnityPlayer.UnitySendMessage(mGameObjectName, "OnAdOpened", msg);

        }

        @Override
        public void onAdFailedToShow(String adUnitId, AdError adError) {
            int errorCode = adError.getCode();
            // Unlike load failures, the reason here is the AdError's own text rather than the
            // GetErrorReason table.
            String errorReason = adError.toString();

            if(mGameObjectName == null || mGameObjectName.isEmpty()) return;

            String msg = "";

            Map<String, Object> map = new HashMap<String, Object>();
            map.put("adUnitId", adUnitId);
            map.put("errorCode", errorCode);
            map.put("errorReason", errorReason);

            try {
                JSONObject json = new JSONObject(map);
                msg = json.toString();
            } catch(Throwable e) {
                if(mDebug) Log.e(TAG, "onAdFailedToShow, Throwable: " + e.toString());
            }
            if(mDebug) Log.e(TAG, "onAdFailedToShow, msg: " + msg);
            UnityPlayer.UnitySendMessage(mGameObjectName, "OnAdFailedToShow", msg);
        }

        @Override
        public void onAdClosed(String adUnitId) {
            if(mGameObjectName == null || mGameObjectName.isEmpty()) return;

            String msg = "";

            Map<String, Object> map = new HashMap<String, Object>();
            map.put("adUnitId", adUnitId);

            try {
                JSONObject json = new JSONObject(map);
                msg = json.toString();
            } catch(Throwable e) {
                if(mDebug) Log.e(TAG, "onAdClosed, Throwable: " + e.toString());
            }
            if(mDebug) Log.e(TAG, "onAdClosed, msg: " + msg);
            UnityPlayer.UnitySendMessage(mGameObjectName, "OnAdClosed", msg);
        }
    };
}
