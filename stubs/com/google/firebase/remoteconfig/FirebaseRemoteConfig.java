// Stand-in for Firebase Remote Config (Google's service can't be had here, and served versions lack
// activateFetched). The "server" is the JSON object a run writes to remote_config.json in the app's
// files dir: fetch reads it (or serves the last fetch while younger than the cache expiration),
// activateFetched makes it active, and the getters read the active values over the defaults.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig {
    public static final String FETCH_FILE = "remote_config.json";
    private static FirebaseRemoteConfig sInstance;

    private final FirebaseApp mApp;
    private FirebaseRemoteConfigSettings mSettings = new FirebaseRemoteConfigSettings.Builder().build();
    private Map<String, String> mDefaults = new HashMap<>();
    private Map<String, String> mActive = new HashMap<>();
    private Map<String, String> mFetched;
    private long mFetchedAt;

    private FirebaseRemoteConfig(FirebaseApp app) {
        mApp = app;
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (sInstance == null || sInstance.mApp != app) sInstance = new FirebaseRemoteConfig(app);
        return sInstance;
    }

    public synchronized void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        mSettings = settings;
    }

    public synchronized void setDefaults(Map<String, Object> defaults) {
        Map<String, String> values = new HashMap<>();
        for (Map.Entry<String, Object> e : defaults.entrySet()) values.put(e.getKey(), String.valueOf(e.getValue()));
        mDefaults = values;
    }

    public synchronized Task<Void> fetch(long cacheExpirationSeconds) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        long now = System.currentTimeMillis();
        if (mFetchedAt > 0 && !mSettings.isDeveloperModeEnabled() && now - mFetchedAt < cacheExpirationSeconds * 1000) {
            source.setResult(null);
            return source.getTask();
        }
        try {
            File file = new File(mApp.getApplicationContext().getFilesDir(), FETCH_FILE);
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
            Map<String, String> values = new HashMap<>();
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                values.put(key, json.getString(key));
            }
            mFetched = values;
            mFetchedAt = now;
            source.setResult(null);
        } catch (Exception e) {
            source.setException(e);
        }
        return source.getTask();
    }

    public synchronized boolean activateFetched() {
        if (mFetched == null) return false;
        mActive = mFetched;
        mFetched = null;
        return true;
    }

    public synchronized String getString(String key) {
        String v = value(key);
        return v == null ? "" : v;
    }

    public synchronized boolean getBoolean(String key) {
        String v = value(key);
        // Only true, false, 1 and 0 are read here and anything else throws, while the real getter
        // also takes forms such as yes or on and otherwise falls back to the default, then false.
        if (v == null || v.equalsIgnoreCase("false") || v.equals("0")) return false;
        if (v.equalsIgnoreCase("true") || v.equals("1")) return true;
        throw new IllegalArgumentException("[Value: " + v + "] is not a boolean");
    }

    public synchronized long getLong(String key) {
        String v = value(key);
        // A value that is not a number throws NumberFormatException here, while the real getter
        // falls back to the default, then to zero.
        return v == null ? 0L : Long.parseLong(v.trim());
    }

    private String value(String key) {
        return mActive.containsKey(key) ? mActive.get(key) : mDefaults.get(key);
    }
}
