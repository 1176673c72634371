/*
 * Sets up Firebase from the app's bundled google-services.json and exposes analytics logging and
 * Remote Config reads to Unity. FireBaseInit must run first. Its init step parses the JSON into
 * mInitParameters, applies Remote Config settings, and builds a FirebaseApp from those values when
 * none exists. Its initAnalytics step then stores the FirebaseAnalytics instance that both event
 * methods need. Remote Config defaults build up in mRemoteConfigDefaults, InitRemoteConfig starts
 * a fetch, and the getters read whatever values are active. Asynchronous results reach Unity
 * through UnitySendMessage to an object the caller names. Failures are swallowed, and callers get
 * empty, false or zero values instead.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class FireBase {
    static final String TAG = "FireBase";

    /**
     * init fills this with six keys: ProjectId, ApiKey, ApplicationId, DatabaseUrl, GcmSenderId
     * and StorageBucket. GetValue reads it, and so does the FirebaseApp fallback in init.
     */
    private static HashMap<String, String> mInitParameters = new HashMap<String, String>();
    /**
     * Stays null until initAnalytics succeeds; both logging methods return early while it is null.
     */
    private static FirebaseAnalytics mFirebaseAnalytics = null;
    /**
     * Holds every default registered so far; the whole map goes to Remote Config each time a new
     * key is added.
     */
    protected static HashMap<String, Object> mRemoteConfigDefaults = new HashMap<>();

    public static void FireBaseInit(Context ctx) {
        if (Utile.isDebug())
            Utile.LogDebug(TAG, "FireBaseInit, context: "+ctx);

        // init runs before initAnalytics, so a FirebaseApp exists, if one can be made, before the
        // analytics instance is requested.
        init(ctx);
        initAnalytics(ctx);
    }

    public static void SetlogEventNewTest(String eventName) {
        if (mFirebaseAnalytics == null) {
            if (Utile.isDebug())
                Utile.LogError(TAG, "SetlogEventNewTest, FirebaseAnalytics is null");

            return;
        }

        try {
            // Logs the named event with no parameters.
            mFirebaseAnalytics.logEvent(eventName, null);

            if (Utile.isDebug())
                Utile.LogDebug(TAG, "SetlogEventNewTest, parameters: " + eventName.toString());
        } catch (Throwable t) {
            if (Utile.isDebug())
                Utile.LogError(TAG, "SetlogEventNewTest, Throwable: " + t.toString());
        }
    }

    public static void FirebaseSetlogEvent(HashMap<String, Object> parameters) {
        if (parameters == null) {
            if (Utile.isDebug())
                Utile.LogError(TAG, "FirebaseSetlogEvent, parameters is null");

            return;
        }

        if (mFirebaseAnalytics == null) {
            if (Utile.isDebug())
                Utile.LogError(TAG, "FirebaseSetlogEvent, FirebaseAnalytics is null");

            return;
        }

        try {
            // Maps the Unity-side dictionary onto one event. "body" names the event, and "type"
            // and "value" become string parameters; a missing key gives "". For example, {body:
            // "win", type: "level", value: "3"} logs event "win" with type "level" and value "3".
            // A value that is not a String fails its cast, and the event is dropped with
            // debug-only logging.
            String bodylog = "";

            if (parameters.containsKey("body"))
                bodylog = (String) parameters.get("body");

            String typelog = "";

            if (parameters.containsKey("type"))
                typelog = (String) parameters.get("type");

            String servtime = "";

            if (parameters.containsKey("value"))
                servtime = (String) parameters.get("value");



            Bundle bundle = new Bundle();
            bundle.putString("type", typelog);
            bundle.putString("value", servtime);
            mFirebaseAnalytics.logEvent(bodylog,bundle);

            if (Utile.isDebug())
                Utile.LogDebug(TAG, "FirebaseSetlogEvent, parameters: " + parameters.toString());
        } catch (Throwable t) {
            if (Utile.isDebug())
                Utile.LogError(TAG, "FirebaseSetlogEvent, Throwable: " + t.toString());
        }
    }

    public static String GetValue(String key) {
        // Returns "" for a null or empty key, and for any key init did not store, such as before
        // FireBaseInit or after its parsing failed.
        if (key == null || key.isEmpty()) {
            return "";
        }

        String ret = "";

        if (mInitParameters != null && mInitParameters.containsKey(key)) {
            ret = mInitParameters.get(key);
        }

        return ret;
    }

    public static void InitRemoteConfig(Activity activity, final String gameObjectName)
    {
        try {
            // Only a successful fetch sends OnFireBaseGetSuccess. A failed fetch, or a throw while
            // registering the listener, sends Unity nothing.
            final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

            firebaseRemoteConfig
                    .fetch(60) // cache expiration in seconds
                    .addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {

                            // The listener is registered against activity, so the Tasks library
                            // drops it if that activity stops before the fetch completes.
                            if (task != null && task.isSuccessful()) {
                                try {
                                    // After config data is successfully fetched
                                    firebaseRemoteConfig.activateFetched();
                                } catch (Throwable e) {

                                }

                                // Sent even if activation threw, because that failure is swallowed
                                // just above.
                                UnityPlayer.UnitySendMessage(gameObjectName, "OnFireBaseGetSuccess", "");
                            }
                        }
                    });
        }
        catch (Throwable t){}
    }

    public static void InitDefaultKeyValue(String key,String defaultValue) {
        // A null key or value becomes "". Only the first default given for a key is kept; later
        // calls with the same key change nothing.
        if (key==null)
        {
            key="";
        }

        if (defaultValue==null)
        {
            defaultValue="";
        }

        try {
            final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        if(!mRemoteConfigDefaults.containsKey(key)) {
            mRemoteConfigDefaults.put(key, defaultValue);
           // Passes the whole accumulated map, so earlier defaults are sent again together with
           // the new one.
           firebaseRemoteConfig.setDefaults(mRemoteConfigDefaults);
        }
        }
        catch (Throwable t){}
    }

    public static String GetRemoteConfigStringValueByKey(String key) {
        // Each getter returns what Remote Config holds for the key, or falls back to "", false or
        // 0 if anything throws. A null key is looked up as "".
        String returnValue="";

        try {
            if (key == null) {
                key = "";
            }

            final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            return firebaseRemoteConfig.getString(key);
        }catch (Throwable t){}

        return  returnValue;
    }

    public static boolean GetRemoteConfigBoolValueByKey(String key) {
        boolean returnValue =false;

        try {
            if (key == null) {
                key = "";
            }

            final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            return firebaseRemoteConfig.getBoolean(key);
        }catch (Throwable t){}

        return  returnValue;
    }

    public static long GetRemoteConfigLongValueByKey(String key) {
        long returnValue = 0L;

        try {
            if (key == null) {
                key = "";
            }

            final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            return firebaseRemoteConfig.getLong(key);
        }catch (Throwable t){}

        return  returnValue;
    }

    /**
     * Works in two separate try blocks: first parsing the JSON and applying Remote Config
     * settings, then making sure a FirebaseApp exists. A failure in the first block does not skip
     * the second.
     */
    private static void init(Context ctx) {
        try {
            InputStream stream = ctx.getResources().getAssets().open("google-services.json");

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];

            while (true) {
                int count = stream.read(buffer);

                if (count == -1) {
                    break;
                }

                outputStream.write(buffer, 0, count);
            }

            outputStream.flush();

            // ISO-8859-1 maps each byte to exactly one char, so the bytes are decoded without any
            // multi-byte handling.
            String json = new String(outputStream.toByteArray(), "ISO-8859-1");

            JSONObject root = new JSONObject(json);
            JSONObject project_info = root.getJSONObject("project_info");
            // Only the first client entry and its first API key are used.
            JSONObject client = root.getJSONArray("client").getJSONObject(0);
            JSONObject api_key = client.getJSONArray("api_key").getJSONObject(0);

            mInitParameters.put("ProjectId", project_info.getString("project_id"));
            mInitParameters.put("ApiKey", api_key.getString("current_key"));
            mInitParameters.put("ApplicationId", client.getJSONObject("client_info").getString("mobilesdk_app_id"));
            mInitParameters.put("DatabaseUrl", project_info.getString("firebase_url"));
            mInitParameters.put("GcmSenderId", project_info.getString("project_number"));
            mInitParameters.put("StorageBucket", project_info.getString("storage_bucket"));

            outputStream.close();
            stream.close();

            if (Utile.isDebug())
                Utile.LogDebug(TAG, "init, parameters: " + mInitParameters.toString());

            // Turns developer mode off on the shared Remote Config instance that every Remote
            // Config method here uses.
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setDeveloperModeEnabled(false)
                    .build();

            FirebaseRemoteConfig.getInstance().setConfigSettings(configSettings);
        } catch (Throwable t) {
            if (Utile.isDebug())
                Utile.LogError(TAG, "init, Throwable: " + t.toString());
        }

        try {
            List<FirebaseApp> apps = FirebaseApp.getApps(ctx);

            // An already registered app is left as it is. Otherwise one is built from the parsed
            // values, and any key the first block did not store comes back as null.
            if(apps != null && apps.isEmpty() == false) {
                if (Utile.isDebug()) {
                    Utile.LogDebug(TAG, "init, FirebaseApp is initialized");
                }
            }
            else {
                if (Utile.isDebug()) {
                    Utile.LogWarn(TAG, "init, FirebaseApp is not initialized");
                }

                // The builder reads mInitParameters, so this step depends on the parse above
                // having run first.
                FirebaseOptions.Builder builder = new FirebaseOptions.Builder();
                builder.setApiKey(mInitParameters.get("ApiKey"));
                builder.setApplicationId(mInitParameters.get("ApplicationId"));
                builder.setDatabaseUrl(mInitParameters.get("DatabaseUrl"));
                builder.setGcmSenderId(mInitParameters.get("GcmSenderId"));
                builder.setStorageBucket(mInitParameters.get("StorageBucket"));

                FirebaseApp.initializeApp(ctx, builder.build());
            }
        } catch (Throwable t) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "init, Throwable: " + t.toString());
            }
        }
    }

    private static void initAnalytics(Context ctx) {
        try {
            // If this throws, mFirebaseAnalytics stays null and both logging methods return early.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(ctx);

            if (Utile.isDebug())
                Utile.LogDebug(TAG, "initAnalytics");
        } catch (Throwable t) {
            if (Utile.isDebug())
                Utile.LogError(TAG, "initAnalytics, Throwable: " + t.toString());
        }
    }

	public static void GetAppInstanceId(Context aContext, final String gameObjectName){
        try{
            // Once the task completes, sends the app instance id as a string to gameObjectName's
            // OnFirebaseAppInstanceId.
            FirebaseAnalytics instance = FirebaseAnalytics.getInstance(aContext);

            instance.getAppInstanceId().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    // The outer catch covers only registering the listener. This callback runs
                    // later, outside it; a failed task has no result and sends nothing.
                    if (!task.isSuccessful()) return;
                    String callbackvalue = task.getResult();

                    UnityPlayer.UnitySendMessage(gameObjectName, "OnFirebaseAppInstanceId", callbackvalue);
                }
            });
        }
        catch (Exception e){
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "GetAppInstanceId, Exception: " + e.toString());
            }
        }
    }
}
