package com.privotix.unityplugin;

import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;
import com.weltara.sdk.VKManager;
import com.weltara.sdk.qiniushortvideo.QiniuShortVideo;

/**
 * The game activity that setup starts (SetupActivity.NEXT). Unity runs in it; it hands the results
 * of the screens that the plug-ins open, and its pauses, on to the plug-ins that wait for them.
 */
public class MobaGameMainActivityWithExtractor extends UnityPlayerActivity {
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        StreamManager.onActivityResult(requestCode, resultCode, data);
        SocialGooglePlay.OnActivityResult(requestCode, resultCode, data);
        VKManager.onActivityResult(requestCode, resultCode, data);
        SDKImageHelper.onActivityResult(requestCode, resultCode, data);
        QiniuShortVideo.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        VKManager.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        VKManager.onResume();
    }
}
