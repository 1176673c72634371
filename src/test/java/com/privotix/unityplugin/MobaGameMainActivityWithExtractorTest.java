/*
 * Checks two things about the game activity: after setup it is UnityPlayer.currentActivity, and it
 * passes activity results on to the plugins, shown by a VK login answered with a token, a user id
 * and user JSON.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;
import com.weltara.sdk.VKManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MobaGameMainActivityWithExtractorTest {
    @Test
    public void theGameActivityHandsResultsToThePlugins() {
        MobaGameMainActivityWithExtractor game = Robolectric.buildActivity(MobaGameMainActivityWithExtractor.class).setup().get();
        assertEquals(game, UnityPlayer.currentActivity);
        // The messages list is static and shared across tests, so it is cleared before this test
        // reads its own output.
        UnityPlayer.messages.clear();
        // a fresh game process: no VK instance made by another test
        ReflectionHelpers.setStaticField(VKManager.class, "staticVK", null);

        VKManager.Init(game, "123", "secret", "5.131");
        VKManager.SetCallback("VK");
        VKManager.Login();
        // Takes the screen Login started for a result; receiveResult delivers the answer through
        // the game activity, not straight to VKManager.
        ShadowActivity.IntentForResult login = shadowOf(game).getNextStartedActivityForResult();
        shadowOf(game).receiveResult(login.intent, Activity.RESULT_OK, new Intent()
                .putExtra("access_token", "tok").putExtra("user_id", "1")
                .putExtra("user", "{\"first_name\":\"Ivan\",\"last_name\":\"Petrov\",\"photo_big\":\"big.jpg\"}"));
        // Each message is an array whose index 1 holds the method name; the first one must be the
        // login success.
        assertEquals("__VK_LoginSuccess", UnityPlayer.messages.remove(0)[1]);
    }
}
