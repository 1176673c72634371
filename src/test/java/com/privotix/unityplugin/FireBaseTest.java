/*
 * Tests FireBase's static helpers against the Firebase test doubles. Init reads keys from
 * google-services.json, events are logged to FirebaseAnalytics, and remote config defaults are
 * merged with fetched values and reported to Unity. App instance ids are sent back as messages.
 * Static defaults, init parameters and recorded messages are cleared before each test because
 * FireBase keeps them across calls.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FireBaseTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.messages.clear();
        FireBase.mRemoteConfigDefaults.clear();
        // mInitParameters is private, so it is reached by reflection and emptied, which makes
        // GetValue return the empty string again until init runs.
        Field f = FireBase.class.getDeclaredField("mInitParameters");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
    }

    @Test
    public void gameCallsInitLogEventsRemoteConfigAndInstanceId() throws Exception {
        // Before init every key reads as the empty string.
        assertEquals("", FireBase.GetValue("ProjectId"));
        FireBase.FireBaseInit(activity);
        assertEquals("placeholder-project", FireBase.GetValue("ProjectId"));
        assertEquals("placeholder-api-key", FireBase.GetValue("ApiKey"));
        assertEquals("1:000000000000:android:0000000000000000", FireBase.GetValue("ApplicationId"));
        assertEquals("http://localhost:9000/?ns=placeholder-project", FireBase.GetValue("DatabaseUrl"));
        assertEquals("000000000000", FireBase.GetValue("GcmSenderId"));
        assertEquals("placeholder-project.appspot.com", FireBase.GetValue("StorageBucket"));

        // An event with no parameters is recorded with a null bundle.
        FireBase.SetlogEventNewTest("level_start");
        HashMap<String, Object> params = new HashMap<>();
        params.put("body", "match_end");
        params.put("type", "win");
        params.put("value", "1700000000");
        // The body entry names the event, and the other entries go into its bundle as strings.
        FireBase.FirebaseSetlogEvent(params);
        params.put("value", 1700000000L); // not a String: the event is dropped
        FireBase.FirebaseSetlogEvent(params);
        List<Object[]> events = FirebaseAnalytics.getInstance(activity).events;
        // Only two events: the one with a non-String value was not recorded at all.
        assertEquals(2, events.size());
        assertEquals("level_start", events.get(0)[0]);
        assertNull(events.get(0)[1]);
        assertEquals("match_end", events.get(1)[0]);
        assertEquals("win", ((Bundle) events.get(1)[1]).getString("type"));
        assertEquals("1700000000", ((Bundle) events.get(1)[1]).getString("value"));

        FireBase.InitDefaultKeyValue("greeting", "hello");
        FireBase.InitDefaultKeyValue("max_level", "10");
        FireBase.InitDefaultKeyValue("event_on", "false");
        FireBase.InitRemoteConfig(activity, "FB"); // nothing fetched yet: no answer
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UnityPlayer.messages.isEmpty());
        // Until something is fetched, the getters return the defaults.
        assertEquals("hello", FireBase.GetRemoteConfigStringValueByKey("greeting"));
        assertFalse(FireBase.GetRemoteConfigBoolValueByKey("event_on"));

        // Once remote_config.json is in the files folder, the next InitRemoteConfig reports
        // success and its values override the defaults, while max_level, absent from it, keeps 10.
        Files.write(new File(activity.getFilesDir(), "remote_config.json").toPath(),
                "{\"greeting\":\"hi\",\"event_on\":\"true\"}".getBytes("UTF-8"));
        FireBase.InitRemoteConfig(activity, "FB");
        shadowOf(Looper.getMainLooper()).idle();
        assertMessage(0, "FB", "OnFireBaseGetSuccess", "");
        assertEquals("hi", FireBase.GetRemoteConfigStringValueByKey("greeting"));
        assertTrue(FireBase.GetRemoteConfigBoolValueByKey("event_on"));
        assertEquals(10L, FireBase.GetRemoteConfigLongValueByKey("max_level"));

        FireBase.GetAppInstanceId(activity, "FB");
        // Each request is answered on its own with the same id, as messages 1 and 2 after the
        // config success at 0.
        FireBase.GetAppInstanceId(activity, "FB");
        shadowOf(Looper.getMainLooper()).idle();
        String id = UnityPlayer.messages.get(1)[2];
        assertFalse(id.isEmpty());
        assertMessage(1, "FB", "OnFirebaseAppInstanceId", id);
        assertMessage(2, "FB", "OnFirebaseAppInstanceId", id);
    }

    @Test
    public void brokenGoogleServicesJsonKeepsWhatWasReadAndStillMakesTheApp() throws Exception {
        // project_info lacks firebase_url: the keys read before it are kept, the rest stay unset
        Context broken = withAsset("{\"project_info\":{\"project_id\":\"other\",\"project_number\":\"1\"},"
                + "\"client\":[{\"client_info\":{\"mobilesdk_app_id\":\"1:1:android:1\"},\"api_key\":[{\"current_key\":\"k\"}]}]}");
        // GcmSenderId stays empty although project_number is present, so that key is among those
        // after the failing firebase_url.
        FireBase.FireBaseInit(broken);
        assertEquals("other", FireBase.GetValue("ProjectId"));
        assertEquals("k", FireBase.GetValue("ApiKey"));
        assertEquals("1:1:android:1", FireBase.GetValue("ApplicationId"));
        assertEquals("", FireBase.GetValue("DatabaseUrl"));
        assertEquals("", FireBase.GetValue("GcmSenderId"));
        assertFalse(FirebaseApp.getApps(activity).isEmpty()); // the app is still made
    }

    @Test
    public void firstDefaultWinsAndGettersFallBack() {
        FireBase.FireBaseInit(activity);
        FireBase.InitDefaultKeyValue("mode", "classic");
        // A second default for the same key is ignored.
        FireBase.InitDefaultKeyValue("mode", "arcade");
        assertEquals("classic", FireBase.GetRemoteConfigStringValueByKey("mode"));
        // a value that is no boolean or number
        assertFalse(FireBase.GetRemoteConfigBoolValueByKey("mode"));
        assertEquals(0L, FireBase.GetRemoteConfigLongValueByKey("mode"));
    }

    private Context withAsset(String json) throws Exception {
        // The JSON sits under assets/ in the zip, the layout an APK uses, so the asset path
        // exposes it as google-services.json.
        File apk = new File(activity.getCacheDir(), "assets.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/google-services.json"));
            zip.write(json.getBytes("UTF-8"));
        }
        AssetManager assets = AssetManager.class.newInstance();
        // addAssetPath is hidden API and is called by reflection.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        final Resources res = new Resources(assets, activity.getResources().getDisplayMetrics(),
                activity.getResources().getConfiguration());
        // Only getResources is replaced; every other call on this context goes to the activity.
        return new ContextWrapper(activity) {
            @Override
            public Resources getResources() {
                return res;
            }
        };
    }

    private static void assertMessage(int i, String object, String method, String text) {
        // Compares message i as {object, method, text}.
        assertArrayEquals(new String[]{object, method, text}, UnityPlayer.messages.get(i));
    }
}
