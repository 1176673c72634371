/*
 * Bridges calls from the Unity side to one static ShareStream, which pushes a stream to the
 * ingestion address in the live event data that FacebookManager holds. InitStream must succeed
 * first. Without it, StartLive reports ERROR_UNINIT, and the mute, stop and activity-result
 * forwards do nothing. StartLive's result comes back through FacebookManager.onStartLiveCallback,
 * not through a return value. Pause state lives in the static EasyRTMP.bPause flag, which
 * StartLive's callback, PauseLive, ResumeLive and IsStreaming all share. Encoder settings go
 * straight to static setters on StreamService.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import org.easydarwin.easyrtmp.push.EasyRTMP;

public class FacebookStreamManager {
    private static final String TAG = "FacebookStreamManager";
    /**
     * The three ERROR_ strings are the message argument that FacebookManager.onStartLiveCallback
     * receives when a start fails; a successful start passes "" instead.
     */
    public static final String ERROR_UNINIT = "ERROR_UNINIT";
    public static final String ERROR_NO_EVENTDATA = "ERROR_NO_EVENTDATA";
    public static final String ERROR_START_STREAM_FAILED = "ERROR_START_STREAM_FAILED";

    /**
     * InitStream's return codes: 0 on success, 1 when the library check fails or anything throws,
     * and 21 when the device API level is below 21.
     */
    private static final int INIT_ERROR_NO = 0;
    private static final int INIT_ERROR_EASY_RTMP_LIBRARY_SO = 1;
    private static final int INIT_ERROR_BUILD_VERSION_CODE_LOW = 21;
    /**
     * InitStream creates this once and nothing here clears it; StopLive leaves it assigned, so a
     * later StartLive reuses the same instance.
     */
    private static ShareStream shareStream;

    public static int InitStream(Activity activity){
        if (Build.VERSION.SDK_INT < 21)
            return INIT_ERROR_BUILD_VERSION_CODE_LOW;

        try{
            if (!EasyRTMP.isValidate(activity))
                return INIT_ERROR_EASY_RTMP_LIBRARY_SO;

            // Repeated InitStream calls keep the first instance, built with the first activity
            // passed in.
            if (shareStream == null)
                shareStream = new ShareStream(activity);

            if (shareStream != null){
                return INIT_ERROR_NO;
            }
        }catch (Throwable t) {
            // Any throwable, whether from the library check or from the ShareStream constructor,
            // ends in code 1.
            if (Utile.isDebug())
                Utile.LogWarn(TAG, "InitStream, Throwable: " + t.toString());
        }
        return INIT_ERROR_EASY_RTMP_LIBRARY_SO;
    }

    public static void InitEasyRTMP(String serialKey) {
        EasyRTMP.setKey(serialKey);
    }

    public static void StartLive(){
        if(null == shareStream) {
            if (Utile.isDebug())
                Utile.LogError(TAG, "StartLive, shareStream is null");

            FacebookManager.onStartLiveCallback(false, ERROR_UNINIT);
            return;
        }

        // Runs when ShareStream reports the push result. On success it clears the pause flag, so a
        // PauseLive from before the start does not make IsStreaming report false.
        ShareStream.OnStartPushCallback callback = new ShareStream.OnStartPushCallback() {
            @Override
            public void onStartPush(boolean isSuccess) {
                if (Utile.isDebug())
                    Utile.LogDebug(TAG, "StartLive, start stream: " + isSuccess);

                if(isSuccess) {
                    EasyRTMP.bPause = false;
                    FacebookManager.onStartLiveCallback(true, "");
                }
                else {
                    FacebookManager.onStartLiveCallback(false, ERROR_START_STREAM_FAILED);
                }
            }
        };

        // Event data is read only after the callback is built. With no data, the start fails with
        // ERROR_NO_EVENTDATA and nothing is pushed.
        FbEventData eventData = FacebookManager.GetLiveEventData();
        if(null == eventData) {
            FacebookManager.onStartLiveCallback(false, ERROR_NO_EVENTDATA);
            return;
        }

        shareStream.start(eventData.getId(), eventData.getIngestionAddress(), callback);
    }

    public static void PauseLive(){
        if(Utile.isDebug())
            Utile.LogDebug(TAG, "PauseLive");

        // Only the shared flag changes; the stream is not stopped, and ResumeLive clears the flag
        // again.
        EasyRTMP.bPause = true;
    }

    public static boolean IsStreaming(){
        // A paused stream counts as not streaming, even while ShareStream itself still reports
        // that it is.
        if (EasyRTMP.bPause)
            return false;

        if(null != shareStream)
            return shareStream.isStreaming();

        return false;
    }

    public static void ResumeLive(){
        if(Utile.isDebug())
            Utile.LogDebug(TAG, "ResumeLive");

        EasyRTMP.bPause = false;
    }

    public static void StopLive(){
        if(Utile.isDebug())
            Utile.LogDebug(TAG, "StopLive");

        if(shareStream != null)
            shareStream.stop();
    }

    public static void SetMicrophoneMute(boolean bMute){
        if (shareStream != null)
            shareStream.setMicrophoneMute(bMute);
    }

    //设置FPS
    public static void setFPS(int fps){
        if(Utile.isDebug())
            Utile.LogDebug(TAG, "setFPS: " + fps);

        StreamService.setFPS(fps);
    }

    //设置码率
    public static void setBitrate(int bitrate){
        if(Utile.isDebug())
            Utile.LogDebug(TAG, "setBitrate: " + bitrate);

        StreamService.setBitrate(bitrate);
    }

    //设置关键帧间隔
    public static void setIFrameInterval(int seconds){
        if(Utile.isDebug())
            Utile.LogDebug(TAG, "setIFrameInterval: " + seconds);

        StreamService.setIFrameInterval(seconds);
    }

    //设置视频缩放比例
    public static void setScreenScale(float scale){
        if(Utile.isDebug())
            Utile.LogDebug(TAG, "setScreenScale: " + scale);

        StreamService.setScreenScale(scale);
    }

    /**
     * Passes each activity result on to ShareStream without filtering by request code; any
     * throwable is swallowed and logged only in debug builds.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data){
        try {
            if(shareStream != null)
                shareStream.onActivityResult(requestCode, resultCode, data);
        } catch (Throwable t) {
            if (Utile.isDebug())
                Utile.LogError(TAG, "onActivityResult, error: " + t.toString());
        }
    }
}
