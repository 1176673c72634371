/*
 * Receives the result intent returned after a share, passes it to the handler that TikTok set
 * through setListener, then finishes at once. The handler is static and cleared after one use, so
 * each registration gets at most one dispatch from here.
 */
package com.weltara.sdk.tiktok;

import android.app.Activity;
import android.os.Bundle;

import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.share.Share;
import com.bytedance.sdk.open.tiktok.TikTokOpenApiFactory;
import com.bytedance.sdk.open.tiktok.api.TiktokOpenApi;

/**
 * TikTok 分享回調入口
 */
public class TikTokEntryActivity extends Activity
{
    /** 事件處理 */
    private static IApiEventHandler mHandler = null;

    /** TikTok */
    private TiktokOpenApi ttOpenApi = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // 初始化並創建新的 SDK 實例
            ttOpenApi = TikTokOpenApiFactory.create(this);
            // 處理回調意圖
            ttOpenApi.handleIntent(getIntent(), mHandler);
            // Cleared after handling so a later launch does not reach an old handler.
            mHandler = null;
            ttOpenApi = null;
        } catch (Throwable e) {
            e.printStackTrace();
            // 處理異常
            if (mHandler != null) {
                // On an exception the handler instead gets a Share.Response built here with
                // errorCode -1 and the exception text as its message.
                Share.Response response = new Share.Response();
                response.errorCode = -1;
                response.errorMsg = e.toString();
                try {
                    mHandler.onResp(response);
                } catch (Throwable e1) {
                    e1.printStackTrace();
                }
                mHandler = null;
            }
            ttOpenApi = null;
        }
        if (!isFinishing()) {
            finish();
        }
    }

    /** 設置監聽器 */
    public static void setListener(IApiEventHandler listener) {
        mHandler = listener;
    }
}
