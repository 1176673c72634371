package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;
import com.weltara.sdk.VKManager;
import com.weltara.sdk.qiniushortvideo.QiniuShortVideo;
import com.weltara.sdk.qiniushortvideo.QiniuShortVideoManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MobaGameMainActivityWithExtractorTest {
    @Test
    public void theGameActivityHandsResultsAndPausesToThePlugins() {
        ActivityController<MobaGameMainActivityWithExtractor> controller =
                Robolectric.buildActivity(MobaGameMainActivityWithExtractor.class).setup();
        MobaGameMainActivityWithExtractor game = controller.get();
        assertEquals(game, UnityPlayer.currentActivity);
        UnityPlayer.messages.clear();
        // a fresh game process: no VK or short-video instance made by another test
        ReflectionHelpers.setStaticField(VKManager.class, "staticVK", null);
        ReflectionHelpers.setStaticField(QiniuShortVideo.class, "mInstance", null);

        QiniuShortVideoManager.Init(game, "Video", "{}");
        QiniuShortVideoManager.ReqeustScreenCapture(game);
        ShadowActivity.IntentForResult capture = shadowOf(game).getNextStartedActivityForResult();
        shadowOf(game).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        assertEquals("OnScreenRecordScreenPermission", UnityPlayer.messages.remove(0)[1]);

        VKManager.Init(game, "123", "secret", "5.131");
        VKManager.SetCallback("VK");
        VKManager.Login();
        ShadowActivity.IntentForResult login = shadowOf(game).getNextStartedActivityForResult();
        controller.pause();
        shadowOf(game).receiveResult(login.intent, Activity.RESULT_OK, new Intent()
                .putExtra("access_token", "tok").putExtra("user_id", "1")
                .putExtra("user", "{\"first_name\":\"Ivan\",\"last_name\":\"Petrov\",\"photo_big\":\"big.jpg\"}"));
        assertTrue(UnityPlayer.messages.isEmpty());
        controller.resume();
        assertEquals("__VK_LoginSuccess", UnityPlayer.messages.remove(0)[1]);
    }
}
