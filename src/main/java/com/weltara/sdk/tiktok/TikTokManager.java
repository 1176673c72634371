/*
 * Static bridge called from Unity: it forwards debug, init, availability and share calls to the
 * TikTok singleton and reports share results by sending messages to a named Unity game object.
 * Init records that name and extracts the client key from JSON before initializing; Share passes a
 * listener that sends OnTikTokShareSucceeded with an empty string or OnTikTokShareFailed with a
 * JSON string of the error fields. No message is sent while the name is empty.
 */
package com.weltara.sdk.tiktok;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * TikTok（https://www.tiktok.com/）
 */
public final class TikTokManager
{
    // 調試
    private static boolean mDebug = false;

    // Unity 遊戲物體名稱
    private static String mGameObjectName = "";

    // 標記
    private static final String TAG = "TikTokManager";

    /**
     * 設置調試
     */
    public static void SetDebug(boolean isDebug) {
        mDebug = isDebug;
        // Keeps both debug flags in step, since TikTok reads only its own.
        TikTok.setDebug(mDebug);
    }

    /**
     * 初始化
     * @param gameObjectName 遊戲物體名稱
     * @param parametersJson
     * {
     *      "clientKey":"" // key
     * }
     */
    public static void Init(Activity activity, String gameObjectName, String parametersJson) {
        // A null name keeps the previous one instead of clearing it.
        if (gameObjectName != null) {
            mGameObjectName = gameObjectName;
        }
        if (mDebug) {
            Log.d(TAG, "Init, gameObjectName: " + mGameObjectName
                    + ", parametersJson: " + parametersJson);
        }
        JSONObject parameters = null;
        String clientKey = null;
        // A parse error is only logged; parameters stays null, so the lookup below throws inside
        // its own try and clientKey stays null.
        try {
            parameters = new JSONObject(parametersJson);
        } catch (Throwable e) {
            if (mDebug) {
                Log.e(TAG, "Init, parameters Throwable: " + e.toString());
            }
        }
        try {
            clientKey = parameters.getString("clientKey");
        } catch (Throwable e1) {
            if (mDebug) {
                Log.e(TAG, "Init, clientKey Throwable: " + e1.toString());
            }
        }
        // 未傳入時使用默認的 clientKey
        if (clientKey == null || clientKey.isEmpty()) {
            clientKey = "YOUR_TIKTOK_CLIENT_KEY";
        }
        TikTok.getInstance().init(activity, clientKey);
    }

    /**
     * TikTok 是否安裝
     */
    public static boolean IsAppInstalled() {
        return TikTok.getInstance().isAppInstalled();
    }

    /**
     * TikTok 是否支持分享
     */
    public static boolean IsAppSupportShare() {
        return TikTok.getInstance().isAppSupportShare();
    }

    /**
     * 分享
     * @param parametersJson
     * {
     *      "shareType":0, // 分享類型(0-圖片，1-視頻)
     *      "sharePaths":"" // 分享路徑
     * }
     */
    public static void Share(String parametersJson) {
        TikTok.getInstance().share(parametersJson, new TikTok.ShareEventListener() {
            /**
             * 成功
             */
            @Override
            public void onSucceeded() {
                if (mGameObjectName != null && !mGameObjectName.isEmpty()) {
                    UnityPlayer.UnitySendMessage(mGameObjectName, "OnTikTokShareSucceeded", "");
                }
            }

            /**
             * 失敗
             */
            @Override
            public void onFailed(int errorCode, String errorMsg, int subErrorCode) {
                if (mGameObjectName == null || mGameObjectName.isEmpty()) {
                    return;
                }
                // A null message is replaced so the JSON always carries an errorMsg string.
                if (errorMsg == null) {
                    errorMsg = "Unknown error";
                }
                Map<String, String> parameters = new HashMap<>();
                parameters.put("errorCode", String.valueOf(errorCode));
                parameters.put("subErrorCode", String.valueOf(subErrorCode));
                parameters.put("errorMsg", errorMsg);
                // For example a local failure sends
                // {"errorCode":"-1","subErrorCode":"20001","errorMsg":"not initialized"}, with
                // every value a string and no fixed key order.
                UnityPlayer.UnitySendMessage(mGameObjectName, "OnTikTokShareFailed", convertJson(parameters));
            }
        });
    }

    /**
     * 字典轉換為Json字符串
     * @param data
     * parameters.put("a", "1");
     * parameters.put("b", "2");
     * parameters.put("c", "3");
     * 轉換為 {"a":"1","b":"2","c":"3"}
     */
    public static String convertJson(Map<String, String> data) {
        // Returns an empty string if conversion throws; values stay JSON strings, not numbers.
        String result = "";
        try {
            JSONObject object = new JSONObject(data);
            result = object.toString();
        } catch (Throwable e) {
            if (mDebug) {
                Log.e(TAG, "convertJson, Throwable: " + e.toString());
            }
        }
        return result;
    }
}
