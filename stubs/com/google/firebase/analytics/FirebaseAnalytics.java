// Stand-in for Firebase Analytics (Google's service can't be had here): logEvent keeps and prints
// each event with its parameters (events), dropping names the service refuses; getAppInstanceId
// answers an id made once per install and kept in the app's preferences.
package com.google.firebase.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics sInstance;
    private final Context mContext;

    /** Events logged so far, in order, as {name, parameters (a Bundle or null)}. */
    public final List<Object[]> events = new ArrayList<>();

    private FirebaseAnalytics(Context context) {
        mContext = context;
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != app) sInstance = new FirebaseAnalytics(app);
        return sInstance;
    }

    public void logEvent(String name, Bundle params) {
        if (name == null || !name.matches("[A-Za-z][A-Za-z0-9_]{0,39}")) {
            System.out.println("logEvent dropped, invalid name: " + name);
            return;
        }
        synchronized (events) {
            events.add(new Object[]{name, params == null ? null : new Bundle(params)});
        }
        System.out.println("logEvent " + name + " " + params);
    }

    public Task<String> getAppInstanceId() {
        SharedPreferences prefs = mContext.getSharedPreferences("firebase_analytics", Context.MODE_PRIVATE);
        String id = prefs.getString("app_instance_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("app_instance_id", id).apply();
        }
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        source.setResult(id);
        return source.getTask();
    }
}
