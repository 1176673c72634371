/*
 * Tests the static Google Play bridge on a plain Activity with no Play services. It covers account
 * choice, sign-in with and without a token, leaderboard and achievement screens, logout, revoke,
 * and failures. setUp resets two private static fields through reflection, so each test starts
 * uninitialized. Answers go straight to OnActivityResult with the request code of the screen just
 * started. Messages to Unity are checked as method and text pairs sent to "GP" and then cleared.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SocialGooglePlayTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.messages.clear();
        // The helper is set to null and the game object to "", the state before any init call.
        for (String name : Arrays.asList("mSocialGooglePlayHelper", "mUnityGameObject")) {
            Field f = SocialGooglePlay.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, name.equals("mUnityGameObject") ? "" : null);
        }
    }

    @Test
    public void gameCallsChooseAccountSignInAndPlayGames() {
        SocialGooglePlay.Init(Collections.<String, Object>singletonMap("clientId", "42-game.apps.googleusercontent.com"));
        SocialGooglePlay.InitSocialGooglePlay(activity, "GP");
        // isGooglePlayServicesAvailable returns false here.
        assertFalse(SocialGooglePlay.isGooglePlayServicesAvailable()); // no Play services on this device

        SocialGooglePlay.ChooseAccount();
        result(Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@example.com"));
        SocialGooglePlay.ChooseAccount();
        result(Activity.RESULT_OK, new Intent());
        SocialGooglePlay.ChooseAccount();
        result(Activity.RESULT_CANCELED, null);
        // An answer with an account name sends an empty text, one without a name sends
        // ERROR_NO_ACCOUNT, and a cancel sends USER CANCEL.
        assertMessages("onChooseGooglePlayAccount", "", "onChooseGooglePlayAccount", "ERROR_NO_ACCOUNT",
                "onChooseGooglePlayAccount", "USER CANCEL");

        SocialGooglePlay.LoginWithoutToken(); // nobody signed in yet
        // The silent sign-in answer is posted, so the looper is idled before checking.
        idle();
        signIn();
        SocialGooglePlay.LoginWithoutToken();
        idle();
        // In each sequence, a login attempt first sends OnSetTokenType IdToken; a full sign-in
        // then sends email, account id and token before reporting success.
        assertMessages("OnSetTokenType", "IdToken", "OnSignInFailed", "Sign in required",
                "OnSetTokenType", "IdToken", "OnSetEmail", "player@example.com", "OnSetAccount", "1001",
                "OnSetToken", "token-1", "OnSignInSucceeded", "",
                "OnSetTokenType", "IdToken", "OnLightLoginSuccess", "");

        SocialGooglePlay.SubmitScore("board", "120");
        SocialGooglePlay.ShowLeaderboard("board");
        idle();
        // Showing the leaderboard starts an activity once the looper is idled.
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        SocialGooglePlay.UnlockAchievement("first_win");
        SocialGooglePlay.ShowAchievements();
        idle();
        assertNotNull(shadowOf(activity).getNextStartedActivity());

        SocialGooglePlay.Logout();
        SocialGooglePlay.LoginWithoutToken();
        idle();
        assertMessages("OnSetTokenType", "IdToken", "OnSignInFailed", "Sign in required");
        signIn();
        // Cleared, so the null check below sees only what ShowAchievements would start.
        shadowOf(activity).clearNextStartedActivities();
        SocialGooglePlay.RevokeAccess();
        SocialGooglePlay.ShowAchievements();
        idle();
        // After RevokeAccess, showing achievements starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void chooseAccountBeforeInitAnswersNothingAndStartsNothing() {
        // Without InitSocialGooglePlay, neither call sends a message or starts a screen.
        SocialGooglePlay.ChooseAccount();
        SocialGooglePlay.Login();
        assertTrue(UnityPlayer.messages.isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void signInFailureCarriesItsMessageOrAStandInOne() {
        SocialGooglePlay.InitSocialGooglePlay(activity, "GP");
        SocialGooglePlay.Login();
        // A failed status under googleSignInStatus passes its message on; a cancel with no data
        // sends the bridge's fixed error text instead.
        result(Activity.RESULT_OK, new Intent().putExtra("googleSignInStatus",
                new Status(CommonStatusCodes.NETWORK_ERROR, "Network error")));
        SocialGooglePlay.Login();
        result(Activity.RESULT_CANCELED, null);
        assertMessages("OnSetTokenType", "IdToken", "OnSignInFailed", "Network error",
                "OnSetTokenType", "IdToken", "OnSignInFailed", "Unkhown Error");
    }

    /** Login, and the sign-in screen (asked for an ID token for Init's client id) answers with an account. */
    private void signIn() {
        SocialGooglePlay.Login();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // The sign-in screen asks for an ID token for the client id passed to Init.
        assertEquals("42-game.apps.googleusercontent.com", signIn.intent.getStringExtra("serverClientId"));
        SocialGooglePlay.OnActivityResult(signIn.requestCode, Activity.RESULT_OK, new Intent()
                .putExtra("email", "player@example.com").putExtra("id", "1001").putExtra("idToken", "token-1"));
    }

    private void result(int resultCode, Intent data) {
        // Takes and removes the screen last started for a result, then answers it with that
        // screen's request code.
        SocialGooglePlay.OnActivityResult(shadowOf(activity).getNextStartedActivityForResult().requestCode, resultCode, data);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks the messages sent to "GP" as method, text pairs, then forgets them. */
    private static void assertMessages(String... methodsAndTexts) {
        // Each message array holds object, method and text at 0, 1 and 2; two slots per message
        // are compared with the expected pairs.
        String[] got = new String[UnityPlayer.messages.size() * 2];
        for (int i = 0; i < UnityPlayer.messages.size(); i++) {
            assertEquals("GP", UnityPlayer.messages.get(i)[0]);
            got[2 * i] = UnityPlayer.messages.get(i)[1];
            got[2 * i + 1] = UnityPlayer.messages.get(i)[2];
        }
        assertArrayEquals(methodsAndTexts, got);
        UnityPlayer.messages.clear();
    }
}
