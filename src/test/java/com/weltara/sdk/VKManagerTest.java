/*
 * Drives VKManager through a Robolectric activity. Each test starts with no SDKVK instance, no VK
 * session and no Unity messages. Login's screen is answered by feeding a built result Intent to
 * onActivityResult. reported takes the single message that VKManager has sent to the game since
 * the last check. The tests cover calls made before Init, login success and failure, the share
 * dialog, friends and private messages, logout, results held while the app is paused, and a
 * repeated Init.
 */
package com.weltara.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class VKManagerTest {
    /**
     * The photo fields shared by the user JSON strings; photo_max is deliberately empty, and the
     * string closes the object.
     */
    private static final String PHOTOS = ",\"photo_max\":\"\",\"photo_medium\":\"medium.jpg\",\"photo\":\"small.jpg\",\"photo_max_orig\":\"orig.jpg\"}";
    /**
     * A complete user whose photo_big is set.
     */
    private static final String USER = "{\"first_name\":\"Ivan\",\"last_name\":\"Petrov\",\"photo_big\":\"big.jpg\"" + PHOTOS;
    /**
     * Two friends, with ids 2 and 3.
     */
    private static final String FRIENDS = "[{\"id\":2,\"first_name\":\"Olga\"},{\"id\":3,\"first_name\":\"Petr\"}]";
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // the game process starts afresh: no SDKVK, nobody signed in
        Field vk = VKManager.class.getDeclaredField("staticVK");
        // staticVK is static and outlives a test; without this reset the second-Init rule would
        // keep the previous test's instance.
        vk.setAccessible(true);
        vk.set(null, null);
        VKSdk.logout();
        // The message list is static and shared by all tests.
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Login opens the VK login screen; the run plays its result. */
    private void login(String user) {
        VKManager.Login();
        // Login must have started the VK login activity for a result; its request code is what
        // onActivityResult has to recognise.
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(VKSdk.ACTION_LOGIN, screen.intent.getAction());
        Intent result = new Intent().putExtra("access_token", "tok").putExtra("user_id", "1")
                .putExtra("user", user).putExtra("friends", FRIENDS);
        // True means VKManager took the result as its own.
        assertTrue(VKManager.onActivityResult(screen.requestCode, Activity.RESULT_OK, result));
    }

    private void share(String picture, int button) {
        HashMap<String, String> share = new HashMap<>();
        share.put("description", "my score");
        share.put("title", "F21");
        share.put("link", "http://localhost/");
        share.put("url", picture);
        VKManager.Share(share);
        // The share dialog is shown through the main looper, so the looper is run before the
        // dialog is read, and again after the click so the click's report reaches the list.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The one message the game got since the last check. */
    private String reported(String method) {
        // Exactly one message is expected. Removing it leaves the list empty for the next check.
        assertEquals(1, UnityPlayer.messages.size());
        String[] message = UnityPlayer.messages.remove(0);
        assertEquals("VK", message[0]);
        assertEquals(method, message[1]);
        return message[2];
    }

    @Test
    public void loginShareFriendsAndMessagesReachTheGame() throws Exception {
        VKManager.SetCallback("VK");
        VKManager.Login();
        VKManager.GetFriendList();
        // Before Init, SetCallback, Login and GetFriendList have no effect, and a login result is
        // not claimed.
        assertFalse(VKManager.onActivityResult(VKSdk.LOGIN_REQUEST_CODE, Activity.RESULT_OK, new Intent()));
        assertEquals("", VKManager.GetValue("token"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Client id 123 is what aSecondInitIsIgnored later reads back from the login intent.
        VKManager.Init(activity, "123", "secret", "5.131");
        VKManager.SetCallback("VK");
        VKManager.Login();
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled login with null data is still claimed, and reported as a failure mentioning
        // "canceled".
        assertTrue(VKManager.onActivityResult(screen.requestCode, Activity.RESULT_CANCELED, null));
        assertTrue(reported("__VK_LoginFailed").contains("canceled"));
        login(USER);
        assertEquals("", reported("__VK_LoginSuccess"));
        assertEquals("tok", VKManager.GetValue("token"));
        assertEquals("1", VKManager.GetValue("id"));
        assertEquals("Ivan Petrov", VKManager.GetValue("name"));
        // The email value is expected to equal the full name.
        assertEquals("Ivan Petrov", VKManager.GetValue("email"));
        assertEquals("big.jpg", VKManager.GetValue("photoURL"));

        File picture = new File(activity.getCacheDir(), "shot.png");
        // A real 4x4 PNG in the cache dir gives Share an image file to read.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        share(picture.getPath(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("", reported("__VK_ShareSuccess"));
        // Only the game's own image goes with the post.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("\n0 photo(s)"));
        // The negative button reports ShareCanceled instead of success.
        share(picture.getPath(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("", reported("__VK_ShareCanceled"));

        VKManager.GetFriendList();
        // The friends list reaches the game as JSON with a count and the items in FRIENDS' order,
        // so item 1 has id 3.
        JSONObject friends = new JSONObject(reported("__VK_GetFriendListSuccess"));
        assertEquals(2, friends.getInt("count"));
        assertEquals(3, friends.getJSONArray("items").getJSONObject(1).getInt("id"));

        HashMap<String, Object> message = new HashMap<>();
        message.put("user_id", "2");
        message.put("message", "hi");
        VKManager.SendMessage(message);
        JSONObject sent = new JSONObject(reported("__VK_OnSendMessage"));
        assertEquals("true", sent.getString("result"));
        assertEquals("2", sent.getString("user_id"));
        message = new HashMap<>();
        message.put("user_id", "99");
        message.put("message", "hi");
        // Id 99 is not among FRIENDS' ids; this send reports result "false" with a msg containing
        // 901.
        VKManager.SendMessage(message);
        sent = new JSONObject(reported("__VK_OnSendMessage"));
        assertEquals("false", sent.getString("result"));
        assertTrue(sent.getString("msg").contains("901"));

        VKManager.Logout();
        assertEquals("", VKManager.GetValue("token"));
        // With no session, GetFriendList sends the game nothing, while Share reports a failure
        // mentioning authorization.
        VKManager.GetFriendList();
        assertTrue(UnityPlayer.messages.isEmpty());
        share(picture.getPath(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(reported("__VK_ShareFailed").contains("authorization"));
    }

    @Test
    public void photoUrlIsTheFirstNonEmptyFieldAndAMissingFieldFailsTheLogin() {
        VKManager.Init(activity, "123", "secret", "5.131");
        VKManager.SetCallback("VK");
        // photo_big and photo_max are empty here, and photoURL becomes medium.jpg, not small.jpg
        // or orig.jpg.
        login("{\"first_name\":\"Ivan\",\"last_name\":\"Petrov\",\"photo_big\":\"\"" + PHOTOS);
        reported("__VK_LoginSuccess");
        assertEquals("medium.jpg", VKManager.GetValue("photoURL"));

        VKManager.Logout();
        // With no photo fields at all, the login fails naming photo_big, keeps no name and leaves
        // no current token.
        login("{\"first_name\":\"Ivan\",\"last_name\":\"Petrov\"}");
        assertTrue(reported("__VK_LoginFailed").contains("photo_big"));
        assertEquals("", VKManager.GetValue("name"));
        assertNull(VKAccessToken.currentToken());
    }

    @Test
    public void aResultHeldDuringPauseIsDeliveredOnceAsTheLatestOne() {
        VKManager.Init(activity, "123", "secret", "5.131");
        VKManager.SetCallback("VK");
        login(USER);
        reported("__VK_LoginSuccess");
        VKManager.Logout();

        VKManager.onPause();
        // While paused, a failing login ("{}") is followed by a succeeding one. Nothing is sent
        // until onResume, which then delivers only the later success, and a second pause and
        // resume delivers nothing.
        login("{}");
        login(USER);
        assertTrue(UnityPlayer.messages.isEmpty());
        VKManager.onResume();
        reported("__VK_LoginSuccess");
        VKManager.onPause();
        VKManager.onResume();
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void aSecondInitIsIgnored() {
        VKManager.Init(activity, "123", "secret", "5.131");
        VKManager.Init(activity, "456", "secret", "5.131");
        VKManager.Login();
        // The second Init's client id 456 is ignored, so the login intent still carries 123.
        assertEquals(123, shadowOf(activity).getNextStartedActivityForResult().intent.getIntExtra("client_id", 0));
    }
}
