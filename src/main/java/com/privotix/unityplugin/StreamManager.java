/*
 * Hands an activity result first to the YouTube stream manager and then to the Facebook one. Each
 * call has its own catch-all, so a failure in one, even an Error, still lets the other receive the
 * result.
 */
package com.privotix.unityplugin;

import android.content.Intent;
import android.util.Log;

public class StreamManager {
    private static final String TAG = "StreamManager";

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            YouTubeStreamManager.onActivityResult(requestCode, resultCode, data);
        } catch (Throwable err) {
            // Failures are swallowed and only logged in debug builds; the caller never sees them.
            if (Utile.isDebug())
                Log.e("StreamManager", "onActivityResult, YouTubeStreamManager, Throwable: " + err.toString());
        }

        try {
            FacebookStreamManager.onActivityResult(requestCode, resultCode, data);
        } catch (Throwable err) {
            if (Utile.isDebug())
                Log.e("StreamManager", "onActivityResult, FacebookStreamManager, Throwable: " + err.toString());
        }
    }
}
