package com.privotix.unityplugin;

import com.unity3d.player.UnityPlayer;

/**
 * Holds the live video that FacebookStreamManager streams to. The game creates it through
 * Facebook's live-video API and hands it in through SetLiveEventData, with the game object that
 * receives the start result.
 */
public class FacebookManager {
    private static final String TAG = "FacebookManager";
    private static String mGameObjectName = "";
    private static FbEventData mLiveEventData;

    /**
     * An empty id or ingestion URL leaves no event, so the next StartLive reports
     * ERROR_NO_EVENTDATA.
     */
    public static void SetLiveEventData(String gameObjectName, String id, String ingestionAddress) {
        if (Utile.isDebug())
            Utile.LogDebug(TAG, "SetLiveEventData, id: " + id + ", url: " + ingestionAddress);

        mGameObjectName = gameObjectName;
        boolean complete = id != null && !id.isEmpty() && ingestionAddress != null && !ingestionAddress.isEmpty();
        mLiveEventData = complete ? new FbEventData(id, ingestionAddress) : null;
    }

    public static FbEventData GetLiveEventData() {
        return mLiveEventData;
    }

    /** Sends OnStartLiveSucceeded, or OnStartLiveFailed with the error code, to the game. */
    public static void onStartLiveCallback(boolean success, String error) {
        UnityPlayer.UnitySendMessage(mGameObjectName, success ? "OnStartLiveSucceeded" : "OnStartLiveFailed", error);
    }
}
