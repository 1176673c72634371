package com.weltara.sdk.tiktok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.bytedance.sdk.open.tiktok.api.TiktokOpenApi;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TikTokManagerTest {
    /**
     * The first entry of PACKAGES, which shareIntent checks first, so installing this one package
     * is enough.
     */
    private static final String TIKTOK = TiktokOpenApi.PACKAGES[0];
    /**
     * Broadcasting this action is reported to the game as a successful share, as the first test
     * shows.
     */
    private static final String STAY = "com.aweme.opensdk.action.stay.in.dy";
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // the game process starts afresh: no TikTok instance, no callback object
        Field instance = TikTok.class.getDeclaredField("mInstance");
        // Static state outlives a test, so without this reset an earlier Init could let the next
        // test's first Share launch TikTok.
        instance.setAccessible(true);
        instance.set(null, null);
        Field name = TikTokManager.class.getDeclaredField("mGameObjectName");
        name.setAccessible(true);
        name.set(null, "");
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Both registrations are needed: the package makes isAppInstalled true, and the resolve info
     * makes resolveActivity succeed in isAppSupportShare, without which share returns false.
     */
    private void installTikTok() {
        PackageInfo info = new PackageInfo();
        info.packageName = TIKTOK;
        shadowOf(activity.getPackageManager()).installPackage(info);
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = TIKTOK;
        resolve.activityInfo.name = "ShareActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(TiktokOpenApi.ACTION_SHARE).setPackage(TIKTOK), resolve);
    }

    /**
     * Creates an empty file, because TiktokOpenApi.share refuses any path that is not an existing
     * file.
     */
    private String file(String name) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        new FileOutputStream(file).close();
        return file.getPath();
    }

    /** The share intent TikTok got, after checking it asks for these media. */
    private Intent sharedToTikTok(String type, String... paths) {
        // Consumes the started intent; if nothing was started it is null and getAction throws.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(TiktokOpenApi.ACTION_SHARE, share.getAction());
        assertEquals(type, share.getStringExtra("media_type"));
        // Order matters: a request of "a;b" must yield exactly [a, b].
        assertEquals(Arrays.asList(paths), share.getStringArrayListExtra("media_paths"));
        return share;
    }

    /** TikTok answers by opening the caller's entry activity. */
    private void answer(Intent share, Integer type, int errorCode, String errorMsg, int subErrorCode) throws Exception {
        ComponentName entry = new ComponentName(share.getStringExtra("caller_package"), share.getStringExtra("caller_local_entry"));
        // TikTok is another app, so the entry activity it opens must be exported.
        assertTrue(activity.getPackageManager().getActivityInfo(entry, 0).exported);
        Intent answer = new Intent().setComponent(entry).putExtra("error_code", errorCode)
                .putExtra("error_msg", errorMsg).putExtra("sub_error_code", subErrorCode);
        // Leaving out the type extra makes handleIntent call onErrorIntent instead of onResp.
        if (type != null) {
            answer.putExtra("type", type);
        }
        // Creating the entry activity alone must be enough for the answer to be reported.
        Robolectric.buildActivity(TikTokEntryActivity.class, answer).create();
    }

    private void stayInTikTok() {
        activity.sendBroadcast(new Intent(STAY));
        // Runs the main looper so the registered receiver handles the broadcast before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes method and JSON pairs, so two arguments expect exactly one message; an empty JSON text
     * means the message text must be empty.
     */
    private void assertReports(String... methodsAndTexts) throws Exception {
        assertEquals(methodsAndTexts.length / 2, UnityPlayer.messages.size());
        for (int i = 0; i < UnityPlayer.messages.size(); i++) {
            String[] message = UnityPlayer.messages.get(i);
            assertEquals("TT", message[0]);
            assertEquals(methodsAndTexts[2 * i], message[1]);
            String expected = methodsAndTexts[2 * i + 1];
            if (expected.isEmpty()) {
                assertEquals("", message[2]);
            } else {
                JSONObject want = new JSONObject(expected);
                JSONObject got = new JSONObject(message[2]);
                assertEquals(want.length(), got.length());
                for (String key : new String[] {"errorCode", "subErrorCode", "errorMsg"}) {
                    // Values are compared as strings by prefix, so errorCode -2 reads as "-2", and
                    // 'parameters Throwable' also matches a longer message.
                    assertTrue(key, got.getString(key).startsWith(want.getString(key)));
                }
            }
        }
        // Clearing means the next call checks only messages that arrive after this one.
        UnityPlayer.messages.clear();
    }

    @Test
    public void shareReachesTikTokAndItsAnswerReachesTheGame() throws Exception {
        // Before Init, Share neither launches TikTok nor reports anything.
        TikTokManager.Share("{\"shareType\":0,\"sharePaths\":\"x.jpg\"}");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertReports();

        TikTokManager.Init(activity, "TT", "{}");
        installTikTok();
        assertTrue(TikTokManager.IsAppInstalled() && TikTokManager.IsAppSupportShare());

        String a = file("a.jpg"), b = file("b.jpg"), video = file("v.mp4");
        TikTokManager.Share("{\"shareType\":0,\"sharePaths\":\"" + a + ";" + b + "\"}");
        Intent share = sharedToTikTok("image", a, b);
        // Init with "{}" gives no clientKey, so this default key is sent.
        assertEquals("YOUR_TIKTOK_CLIENT_KEY", share.getStringExtra("client_key"));
        answer(share, 4, 0, null, 0);
        assertReports("OnTikTokShareSucceeded", "");

        TikTokManager.Share("{\"shareType\":1,\"sharePaths\":\"" + video + "\"}");
        answer(sharedToTikTok("video", video), 4, -2, "canceled", 20013);
        assertReports("OnTikTokShareFailed", "{errorCode:'-2',subErrorCode:'20013',errorMsg:'canceled'}");

        TikTokManager.Share("{\"shareType\":1,\"sharePaths\":\"" + video + "\"}");
        sharedToTikTok("video", video);
        stayInTikTok();
        assertReports("OnTikTokShareSucceeded", "");

        // Malformed JSON fails with -1/20001 and starts no activity.
        TikTokManager.Share("{shareType:");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertReports("OnTikTokShareFailed", "{errorCode:'-1',subErrorCode:'20001',errorMsg:'parameters Throwable'}");
    }

    @Test
    public void anAnswerOfAnotherTypeOrWithoutTypeFails() throws Exception {
        TikTokManager.Init(activity, "TT", "{\"clientKey\":\"ck\"}");
        installTikTok();
        String a = file("a.jpg");
        TikTokManager.Share("{\"shareType\":0,\"sharePaths\":\"" + a + "\"}");
        Intent share = sharedToTikTok("image", a);
        assertEquals("ck", share.getStringExtra("client_key"));
        // Type 2 is not Share.TYPE (4), so handleIntent builds a plain BaseResp, which is reported
        // as "error response type".
        answer(share, 2, 0, null, 0);
        assertReports("OnTikTokShareFailed", "{errorCode:'-1',subErrorCode:'20001',errorMsg:'error response type'}");

        TikTokManager.Share("{\"shareType\":0,\"sharePaths\":\"" + a + "\"}");
        // With no type extra the manager gets onErrorIntent and reports "error intent".
        answer(sharedToTikTok("image", a), null, 0, null, 0);
        assertReports("OnTikTokShareFailed", "{errorCode:'-1',subErrorCode:'20001',errorMsg:'error intent'}");
    }

    @Test
    public void eachShareReportsOnceAndDropsItsReceiver() throws Exception {
        TikTokManager.Init(activity, "TT", "{}");
        installTikTok();
        String a = file("a.jpg");
        TikTokManager.Share("{\"shareType\":0,\"sharePaths\":\"" + a + "\"}");
        Intent share = sharedToTikTok("image", a);
        // The stay broadcast reports success first; the later answer and the second broadcast add
        // nothing, so each share reports only once.
        stayInTikTok();
        answer(share, 4, -1, "late", 1);
        stayInTikTok();
        assertReports("OnTikTokShareSucceeded", "");
        // After reporting, the share's stay receiver is unregistered.
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(STAY)));

        TikTokManager.Share("{\"shareType\":0,\"sharePaths\":\"" + a + "\"}");
        // This time the answer comes before the broadcast; there is still one report and the
        // receiver is still dropped.
        answer(sharedToTikTok("image", a), 4, 0, null, 0);
        stayInTikTok();
        assertReports("OnTikTokShareSucceeded", "");
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(STAY)));
    }
}
