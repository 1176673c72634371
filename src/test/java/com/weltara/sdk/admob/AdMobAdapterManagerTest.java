/*
 * Tests AdMobAdapterManager's rewarded-video path, with "Ads" as the Unity object that receives
 * callbacks. RewardedAd.setReward sets the reward a unit grants. Load and Show report back only
 * once the main looper is idled. The manager's state is static, so setUp clears loaded ads and
 * messages before each test. methods and text read the callbacks sent so far.
 */
package com.weltara.sdk.admob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.ads.rewarded.RewardedAd;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdMobAdapterManagerTest {
    private static final String RV = "RewardedVideo";
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdMobAdapterManager.Init(activity, "Ads");
        // DestroyAds drops units loaded by earlier tests. The idle lets any queued callbacks
        // finish before the messages are cleared.
        AdMobAdapterManager.DestroyAds();
        idle();
        UnityPlayer.messages.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The methods sent to "Ads" so far, then cleared. */
    private static List<String> methods() {
        List<String> list = new ArrayList<>();
        for (String[] m : UnityPlayer.messages) {
            // Every callback must go to the object given to Init.
            assertEquals("Ads", m[0]);
            list.add(m[1]);
        }
        return list;
    }

    /**
     * The text of the i-th callback, parsed as JSON.
     */
    private static JSONObject text(int i) throws Exception {
        return new JSONObject(UnityPlayer.messages.get(i)[2]);
    }

    @Test
    public void loadShowAndFailFromTheGame() throws Exception {
        RewardedAd.setReward("unit-a", "coins", 5);
        AdMobAdapterManager.Load(RV, "unit-a");
        // Loading is asynchronous: the unit is not loaded until the looper runs.
        assertFalse(AdMobAdapterManager.IsLoaded(RV, "unit-a"));
        idle();
        assertEquals(Arrays.asList("OnAdLoaded"), methods());
        assertEquals("unit-a", text(0).getString("adUnitId"));
        assertTrue(AdMobAdapterManager.IsLoaded(RV, "unit-a"));

        UnityPlayer.messages.clear();
        AdMobAdapterManager.Show(RV, "unit-a");
        idle();
        // Show sends opened, rewarded and closed in that order, so index 1 holds the reward.
        assertEquals(Arrays.asList("OnAdOpened", "OnAdMobRewarded", "OnAdClosed"), methods());
        JSONObject reward = text(1);
        assertEquals("unit-a", reward.getString("adUnitId"));
        assertEquals("coins", reward.getString("type"));
        assertEquals(5, reward.getInt("amount"));

        UnityPlayer.messages.clear();
        // An empty unit id fails with error code 1, and the reason sent is GetErrorReason(1).
        AdMobAdapterManager.Load(RV, "");
        idle();
        assertEquals(Arrays.asList("OnAdFailedToLoad"), methods());
        assertEquals(1, text(0).getInt("errorCode"));
        assertEquals(AdMobAdapterManager.GetErrorReason(1), text(0).getString("errorReason"));

        // IsAvailable takes an ad type, not a unit id.
        assertTrue(AdMobAdapterManager.IsAvailable(RV));
        assertFalse(AdMobAdapterManager.IsAvailable("unit-a"));

        AdMobAdapterManager.Load(RV, "unit-b");
        idle();
        assertTrue(AdMobAdapterManager.IsLoaded(RV, "unit-b"));
        AdMobAdapterManager.DestroyAds();
        // DestroyAds drops loaded units at once, without idling.
        assertFalse(AdMobAdapterManager.IsLoaded(RV, "unit-b"));

        try {
            // A type name other than the known ones throws rather than being ignored.
            AdMobAdapterManager.Load("rewarded", "unit-a");
            fail("unknown ads type");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void aUnitIsLoadedOnceAndDroppedAfterCloseOrFailedShow() throws Exception {
        AdMobAdapterManager.Load(RV, "unit-a");
        // A second Load of the same unit, made before the first completes, yields only one
        // OnAdLoaded.
        AdMobAdapterManager.Load(RV, "unit-a");
        idle();
        assertEquals(Arrays.asList("OnAdLoaded"), methods());

        // closed: the unit loads afresh
        AdMobAdapterManager.Show(RV, "unit-a");
        idle();
        assertFalse(AdMobAdapterManager.IsLoaded(RV, "unit-a"));
        UnityPlayer.messages.clear();
        AdMobAdapterManager.Load(RV, "unit-a");
        idle();
        assertEquals(Arrays.asList("OnAdLoaded"), methods());

        // failed show (the activity is gone): the unit is dropped and loads afresh
        activity.finish();
        UnityPlayer.messages.clear();
        AdMobAdapterManager.Show(RV, "unit-a");
        idle();
        assertEquals(Arrays.asList("OnAdFailedToShow"), methods());
        assertEquals(3, text(0).getInt("errorCode"));
        assertFalse(AdMobAdapterManager.IsLoaded(RV, "unit-a"));
        UnityPlayer.messages.clear();
        AdMobAdapterManager.Load(RV, "unit-a");
        idle();
        assertEquals(Arrays.asList("OnAdLoaded"), methods());
    }

    @Test
    public void isLoadedBeforeTheActivityIsSetAnswersFalse() throws Exception {
        // With no activity set, IsLoaded is called from another thread and must answer false
        // within 5 s rather than block. The daemon flag keeps a stuck thread from holding the JVM
        // open.
        AdMobAdapterManager.Init(null, "Ads");
        FutureTask<Boolean> isLoaded = new FutureTask<>(() -> AdMobAdapterManager.IsLoaded(RV, "unit-a"));
        Thread game = new Thread(isLoaded);
        game.setDaemon(true);
        game.start();
        assertFalse(isLoaded.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void errorReasonTable() {
        String[] reasons = {"Internal Error", "Ad Reused", "Not Ready", "App Not Forground", "Mediation Show Error"};
        // Codes 0 to 4 map in order to these reasons.
        for (int code = 0; code < reasons.length; code++) {
            assertEquals(reasons[code], AdMobAdapterManager.GetErrorReason(code));
        }
        // Codes outside 0 to 4, such as -1 and 5, give "Invalid code".
        assertEquals("Invalid code", AdMobAdapterManager.GetErrorReason(-1));
        assertEquals("Invalid code", AdMobAdapterManager.GetErrorReason(5));
    }

    @Test
    public void otherTypesAreNeitherLoadedNorReported() {
        AdMobAdapterManager.Load(RV, "unit-a");
        // A Banner load sends nothing, and IsLoaded is false for any type other than
        // RewardedVideo.
        AdMobAdapterManager.Load("Banner", "unit-b");
        idle();
        assertEquals(Arrays.asList("OnAdLoaded"), methods());
        assertFalse(AdMobAdapterManager.IsLoaded("Banner", "unit-a"));
        assertFalse(AdMobAdapterManager.IsLoaded("Interstitial", "unit-b"));
        assertTrue(AdMobAdapterManager.IsLoaded(RV, "unit-a"));
    }
}
