package com.privotix.unityplugin;

import android.content.Intent;

/**
 * The project holds no YouTube stream code: only StreamManager calls this class, to forward
 * activity results, so it has only that entry and no request of its own to answer.
 */
public class YouTubeStreamManager {
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
