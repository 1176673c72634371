// Stand-in for the TikTok open SDK (TikTok sharing, a service that can't be had here). The TikTok
// app is looked for in the package manager; share starts its share activity (ACTION_SHARE) with
// the request as extras; TikTok answers by opening the caller's entry activity with the extras
// type, error_code, error_msg and sub_error_code, which handleIntent reads.
package com.bytedance.sdk.open.tiktok.api;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.bytedance.sdk.open.aweme.base.ImageObject;
import com.bytedance.sdk.open.aweme.base.VideoObject;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.bytedance.sdk.open.aweme.share.Share;

import java.io.File;
import java.util.ArrayList;

public class TiktokOpenApi {
    /** Packages of the TikTok app. */
    public static final String[] PACKAGES = {"com.zhiliaoapp.musically", "com.ss.android.ugc.trill"};
    public static final String ACTION_SHARE = "com.bytedance.sdk.open.action.SHARE";

    private final Activity activity;
    private final String clientKey;

    public TiktokOpenApi(Activity activity, String clientKey) {
        this.activity = activity;
        this.clientKey = clientKey;
    }

    public boolean isAppInstalled() {
        return shareIntent() != null;
    }

    public boolean isAppSupportShare() {
        Intent intent = shareIntent();
        return intent != null && activity.getPackageManager().resolveActivity(intent, 0) != null;
    }

    /** The share intent for the installed TikTok app, or null. */
    private Intent shareIntent() {
        for (String name : PACKAGES) {
            try {
                activity.getPackageManager().getPackageInfo(name, 0);
                return new Intent(ACTION_SHARE).setPackage(name);
            } catch (PackageManager.NameNotFoundException e) {
                // try the next one
            }
        }
        return null;
    }

    /** False when TikTok can't share or the request lacks media files or the entry activity. */
    public boolean share(Share.Request request) {
        Object media = request.mMediaContent == null ? null : request.mMediaContent.mMediaObject;
        ArrayList<String> paths = media instanceof ImageObject ? ((ImageObject) media).mImagePaths
                : media instanceof VideoObject ? ((VideoObject) media).mVideoPaths : null;
        if (!isAppSupportShare() || request.callerLocalEntry == null || paths == null || paths.isEmpty()) {
            return false;
        }
        for (String path : paths) {
            if (!new File(path).isFile()) {
                return false;
            }
        }
        activity.startActivity(shareIntent().putExtra("client_key", clientKey)
                .putExtra("caller_package", activity.getPackageName())
                .putExtra("caller_local_entry", request.callerLocalEntry)
                .putExtra("media_type", media instanceof ImageObject ? "image" : "video")
                .putStringArrayListExtra("media_paths", paths));
        return true;
    }

    public boolean handleIntent(Intent intent, IApiEventHandler handler) {
        if (handler == null) {
            return false;
        }
        if (intent == null || !intent.hasExtra("type")) {
            handler.onErrorIntent(intent);
            return false;
        }
        final int type = intent.getIntExtra("type", 0);
        BaseResp response = type == Share.TYPE ? new Share.Response() : new BaseResp() {
            @Override
            public int getType() {
                return type;
            }
        };
        response.errorCode = intent.getIntExtra("error_code", 0);
        response.errorMsg = intent.getStringExtra("error_msg");
        if (response instanceof Share.Response) {
            ((Share.Response) response).subErrorCode = intent.getIntExtra("sub_error_code", 0);
        }
        handler.onResp(response);
        return true;
    }
}
