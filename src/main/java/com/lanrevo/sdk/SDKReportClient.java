package com.lanrevo.sdk;

import android.util.Log;

/** Error reports of the plug-ins. No report service is named in the code, so they go to the device log. */
public class SDKReportClient {
    private static final String TAG = "SDKReportClient";

    public static void SendError(String error) {
        Log.e(TAG, error);
    }
}
