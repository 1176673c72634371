/*
 * Wraps the TikTok open SDK behind a lazily created singleton: init configures the SDK factory
 * once with a non-empty client key and stores the Activity, and the availability checks and share
 * all create and reuse one TiktokOpenApi built from that Activity. A share parses a JSON request,
 * builds a Share.Request from semicolon-separated paths, and registers this object as the handler
 * in TikTokEntryActivity plus a broadcast receiver before sending. The result comes back through
 * onResp, onErrorIntent or the receiver, and each outcome ends in onSucceeded or onFailed, which
 * notify the stored listener, clear it and unregister both hooks. init must succeed before share,
 * otherwise share fails at once.
 */
package com.weltara.sdk.tiktok;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.bytedance.sdk.open.aweme.base.ImageObject;
import com.bytedance.sdk.open.aweme.base.MediaContent;
import com.bytedance.sdk.open.aweme.base.VideoObject;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.bytedance.sdk.open.aweme.share.Share;
import com.bytedance.sdk.open.tiktok.TikTokOpenApiFactory;
import com.bytedance.sdk.open.tiktok.TikTokOpenConfig;
import com.bytedance.sdk.open.tiktok.api.TiktokOpenApi;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * TikTok（https://www.tiktok.com/）
 */
public final class TikTok implements IApiEventHandler
{
    // 調試
    private static boolean mDebug = false;

    // 單例
    private static TikTok mInstance = null;

    // 標記
    private static final String TAG = "TikTok";

    // Activity
    private Activity mActivity = null;

    // 是否已初始化
    private boolean mIsInitialized = false;

    // TikTok OpenApi
    private TiktokOpenApi mTiktokOpenApi = null;

    // TikTok 分享事件監聽器
    private ShareEventListener mListener = null;

    // 廣播接收器
    private BroadcastReceiver mBroadcastReceiver = null;

    /** 設置調試 */
    public static void setDebug(boolean isDebug) {
        // Static, so it governs the logging branches of the singleton; TikTokManager.SetDebug
        // forwards its own flag here.
        mDebug = isDebug;
    }

    /** 單例 */
    public static TikTok getInstance() {
        // Created on first call and then reused, so mIsInitialized, mActivity and mListener are
        // shared by every caller.
        if (mInstance == null) {
            mInstance = new TikTok();
        }
        return mInstance;
    }

    /** 初始化 */
    public void init(Activity activity, String clientKey) {
        // A second init is ignored, so the first Activity and client key stay in effect for this
        // instance.
        if (mIsInitialized) {
            if (mDebug) {
                Log.w(TAG, "init, initialized");
            }
            return;
        }
        if (clientKey == null || clientKey.isEmpty()) {
            if (mDebug) {
                Log.e(TAG, "init, clientKey is null or empty");
            }
            return;
        }
        try {
            // The Activity and flag are set only after the factory accepts the config, so if it
            // throws, init can be called again later.
            TikTokOpenApiFactory.init(new TikTokOpenConfig(clientKey));
            this.mActivity = activity;
            this.mIsInitialized = true;
        } catch (Throwable e) {
            if (mDebug) {
                Log.e(TAG, "init, Throwable: " + e.toString());
            }
        }
    }

    /** TikTok 是否安裝 */
    public boolean isAppInstalled() {
        try {
            // The API object is created on first use and cached; any exception on this path is
            // turned into false instead of propagating.
            if (mTiktokOpenApi == null) {
                mTiktokOpenApi = TikTokOpenApiFactory.create(mActivity);
            }
            return mTiktokOpenApi.isAppInstalled();
        } catch (Throwable e) {
            if (mDebug) {
                Log.e(TAG, "isAppInstalled, Throwable: " + e.toString());
            }
            return false;
        }
    }

    /** TikTok 是否支持分享 */
    public boolean isAppSupportShare() {
        // Same lazy creation as isAppInstalled; an exception yields false.
        try {
            if (mTiktokOpenApi == null) {
                mTiktokOpenApi = TikTokOpenApiFactory.create(mActivity);
            }
            return mTiktokOpenApi.isAppSupportShare();
        } catch (Throwable e) {
            if (mDebug) {
                Log.e(TAG, "isAppSupportShare, Throwable: " + e.toString());
            }
            return false;
        }
    }

    /**
     * 分享
     * @param parametersJson
     * {
     *     "shareType":0, // 分享類型(0-圖片，1-視頻)
     *     "sharePaths":"" // 分享路徑
     * }
     */
    public void share(String parametersJson, ShareEventListener listener) {
        // The listener is stored before any check, so even the early failures below are reported
        // through it and then cleared.
        this.mListener = listener;
        if (!mIsInitialized) {
            if (mDebug) {
                Log.e(TAG, "share, not initialized");
            }
            // Every failure detected locally in this class is reported with errorCode -1 and
            // subErrorCode 20001.
            onFailed(-1, "not initialized", 20001);
            return;
        }
        JSONObject parameters = null;
        if (parametersJson == null || parametersJson.isEmpty()) {
            if (mDebug) {
                Log.e(TAG, "share, parametersJson is null or empty");
            }
            onFailed(-1, "parametersJson is null or empty", 20001);
            return;
        }
        try {
            parameters = new JSONObject(parametersJson);
        } catch (Throwable e) {
            if (mDebug) {
                Log.e(TAG, "share, parameters Throwable: " + e.toString());
            }
            onFailed(-1, "parameters Throwable: " + e.toString(), 20001);
            return;
        }
        try {
            int shareType = parameters.getInt("shareType");// 分享類型(0-圖片，1-視頻)
            String sharePaths = parameters.getString("sharePaths");// 分享路徑

            ArrayList<String> paths = new ArrayList<>();
            // Paths are split on ';', so "a.jpg;b.jpg" becomes the list [a.jpg, b.jpg], used as
            // image or video paths.
            paths.addAll(Arrays.asList(sharePaths.split(";")));

            MediaContent mediaContent = new MediaContent();
            // Only 0 (images) and 1 (video) attach a media object; any other shareType leaves
            // mediaContent without one and the request is still sent.
            if (shareType == 0) {
                ImageObject imageObject = new ImageObject();
                imageObject.mImagePaths = paths;
                mediaContent.mMediaObject = imageObject;
            }
            else if (shareType == 1) {
                VideoObject videoObject = new VideoObject();
                videoObject.mVideoPaths = paths;
                mediaContent.mMediaObject = videoObject;
            }
            Share.Request request = new Share.Request();
            request.mMediaContent = mediaContent;
            // Points the SDK at TikTokEntryActivity, which passes the returned intent to the
            // handler registered next.
            request.callerLocalEntry = "com.weltara.sdk.tiktok.TikTokEntryActivity";
            // Registered before share is called so the handler and receiver are in place when the
            // result arrives.
            registerListener();
            if (mTiktokOpenApi == null) {
                mTiktokOpenApi = TikTokOpenApiFactory.create(mActivity);
            }
            // The outcome arrives later through TikTokEntryActivity or the broadcast receiver, not
            // as a return value.
            mTiktokOpenApi.share(request);
        } catch (Throwable e) {
            if (mDebug) {
                Log.e(TAG, "share, Throwable: " + e.toString());
            }
            onFailed(-1, "Throwable: " + e.toString(), 20001);
        }
    }

    /**
     * @param baseReq 第三方程序向TikTok程序发起请求，TikTok处理完后回调
     */
    @Override
    public void onReq(BaseReq baseReq) {
    }

    /**
     * @param baseResp TikTok程序处理完第三方程序发起的请求后，回调第三方程序。
     */
    @Override
    public void onResp(BaseResp baseResp) {
        Share.Response shareResponse;
        // 發布操作的回調
        if (baseResp.getType() == 4) {
            // Only responses of type 4 are cast to Share.Response; errorCode 0 counts as success,
            // any other code is passed on with the SDK's message and sub-code.
            shareResponse = (Share.Response) baseResp;
            // 錯誤碼
            if (shareResponse.errorCode == 0) {
                onSucceeded();
            }
            else {
                onFailed(shareResponse.errorCode, shareResponse.errorMsg, shareResponse.subErrorCode);
            }
        }
        // 錯誤的回調
        else {
            onFailed(-1, "error response type", 20001);
        }
    }

    /**
     * @param errorIntent 錯誤的intent
     */
    @Override
    public void onErrorIntent(Intent errorIntent) {
        // Any error intent is reported with the local failure code pair.
        onFailed(-1, "error intent", 20001);
    }

    /** 成功 */
    private void onSucceeded() {
        // A listener exception is logged and swallowed, and the listener is cleared either way, so
        // a later callback for the same share, such as the broadcast after onResp, reaches no
        // listener and only unregisters.
        if (mListener != null) {
            try {
                mListener.onSucceeded();
            } catch (Throwable e) {
                if (mDebug) {
                    Log.e(TAG, "onSucceeded, Throwable: " + e.toString());
                }
            }
            mListener = null;
        }
        unregisterListener();
    }

    /** 失敗 */
    private void onFailed(int errorCode, String errorMsg, int subErrorCode) {
        // Mirrors onSucceeded: the listener hears at most one outcome per share, then both hooks
        // are removed.
        if (mListener != null) {
            try {
                mListener.onFailed(errorCode, errorMsg, subErrorCode);
            } catch (Throwable e) {
                if (mDebug) {
                    Log.e(TAG, "onFailed, Throwable: " + e.toString());
                }
            }
            mListener = null;
        }
        unregisterListener();
    }

    /** 註冊監聽器 */
    private void registerListener() {
        // The entry activity keeps this object in a static field until unregisterListener or its
        // own onCreate clears it.
        TikTokEntryActivity.setListener(this);
        // A receiver is created only when none is registered, so repeated shares do not stack
        // receivers; any broadcast with this action is treated as success.
        if (mActivity != null && mBroadcastReceiver == null) {
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onSucceeded();
                }
            };
            mActivity.registerReceiver(mBroadcastReceiver, new IntentFilter("com.aweme.opensdk.action.stay.in.dy"));
        }
    }

    /** 取消註冊監聽器 */
    private void unregisterListener() {
        // Leaves the receiver alone when none is registered, so it can run after every outcome,
        // including failures that happen before registerListener.
        TikTokEntryActivity.setListener(null);
        if (mActivity != null && mBroadcastReceiver != null) {
            mActivity.unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
    }

    /** TikTok 分享事件監聽器 */
    public interface ShareEventListener {

        /** 成功 */
        void onSucceeded();

        /** 失敗 */
        void onFailed(int errorCode, String errorMsg, int subErrorCode);
    }
}
