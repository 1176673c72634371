package com.privotix.unityplugin;

import android.util.Log;

/** Logging shared by the plug-in classes. Debug output is on while the "Unity" log tag is loggable at DEBUG. */
public class Utile {
    private static final String TAG = "Unity";

    public static boolean isDebug() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void LogDebug(String msg) {
        LogDebug(TAG, msg);
    }

    public static void LogDebug(String tag, String msg) {
        if (isDebug()) Log.d(tag, msg);
    }

    public static void LogWarn(String tag, String msg) {
        if (isDebug()) Log.w(tag, msg);
    }

    public static void LogError(String msg) {
        LogError(TAG, msg);
    }

    public static void LogError(String tag, String msg) {
        if (isDebug()) Log.e(tag, msg);
    }
}
