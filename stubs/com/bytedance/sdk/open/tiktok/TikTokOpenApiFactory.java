// Stand-in for the TikTok open SDK (see com.bytedance.sdk.open.tiktok.api.TiktokOpenApi): keeps the
// config and makes the API object.
package com.bytedance.sdk.open.tiktok;

import android.app.Activity;

import com.bytedance.sdk.open.tiktok.api.TiktokOpenApi;

public class TikTokOpenApiFactory {
    private static TikTokOpenConfig config;

    public static boolean init(TikTokOpenConfig openConfig) {
        if (openConfig == null || openConfig.clientKey == null || openConfig.clientKey.isEmpty()) {
            return false;
        }
        config = openConfig;
        return true;
    }

    /** Null until init was given a key. */
    public static TiktokOpenApi create(Activity activity) {
        return config == null ? null : new TiktokOpenApi(activity, config.clientKey);
    }
}
