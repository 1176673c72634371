// Stand-in for Firebase's app registry (Google's service can't be had here): one default app per
// Application (a process), made by initializeApp; getInstance fails until it exists.
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public class FirebaseApp {
    private static FirebaseApp sDefault;
    private final Context mContext;

    private FirebaseApp(Context context) {
        mContext = context;
    }

    /**
     * Only the default app exists in this stub, and only for the same application context, while
     * the real registry also holds named apps.
     */
    public static synchronized List<FirebaseApp> getApps(Context context) {
        return isDefaultOf(context) ? Collections.singletonList(sDefault) : Collections.<FirebaseApp>emptyList();
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        if (options == null) throw new NullPointerException("options");
        if (isDefaultOf(context)) throw new IllegalStateException("FirebaseApp [DEFAULT] already exists");
        sDefault = new FirebaseApp(context.getApplicationContext());
        return sDefault;
    }

    public static synchronized FirebaseApp getInstance() {
        if (sDefault == null) throw new IllegalStateException("Default FirebaseApp is not initialized");
        return sDefault;
    }

    public Context getApplicationContext() {
        return mContext;
    }

    private static boolean isDefaultOf(Context context) {
        return sDefault != null && sDefault.mContext == context.getApplicationContext();
    }
}
