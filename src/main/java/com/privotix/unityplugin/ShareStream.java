/*
 * Streams the screen to an RTMP URL through a bound StreamService and obtains the screen-capture
 * permission the stream needs. start stores the broadcast id and URL and binds the service. Once
 * onServiceConnected hands over the service, startPushIntent either streams with a stored capture
 * grant or asks for one through startActivityForResult. For that request the context must be an
 * Activity. The host must forward results to onActivityResult, which stores the grant, answers the
 * OnStartPushCallback and calls startPushIntent again. The grant sits in static fields until stop
 * clears them, and a screen-dim wake lock is held only while streaming.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

public class ShareStream {

    public static final int CAMERA_WIDTH = 640;
    public static final int CAMERA_HEIGHT = 480;
    /**
     * Set only in onServiceConnected and cleared on disconnect and in stop; every streaming call
     * checks it for null first.
     */
    private StreamService streamerService;
    private String mRTMPURL;
    private String mBroadcastId;
    private OnStartPushCallback mOnStartPushCallback;
    private PowerManager.WakeLock wakeLock;
    /**
     * True only after bindService returned true, so stop unbinds just what was bound.
     */
    private boolean mBound;
    private Context mContext;
    static final String TAG = "ShareStream";
    public static final int Build_VERSION_CODES_LOLLIPOP = 21;
    public static final int Build_VERSION_CODES_NOUGAT = 24;


    private static final int REQUEST_MEDIA_PROJECTION = 1002;
    /**
     * Streaming starts directly only when the intent is non-null and the code is nonzero;
     * RESULT_OK is -1, and a denial gives RESULT_CANCELED, which is 0.
     */
    static Intent mResultIntent = null;
    static int mResultCode = 0;


    public ShareStream(Context context) {
        mContext = context;
        if (Utile.isDebug()) {
            Log.i(TAG, "ShareStream");
        }
    }


    /**
     * The context, the broadcast id and a non-empty URL are all required; otherwise only a log
     * line follows and the callback is neither stored nor called.
     */
    public void start(String broadcastId, String url, OnStartPushCallback callback) {

        this.mBroadcastId = broadcastId;
        this.mRTMPURL = url;

        if (mContext != null && mBroadcastId != null && mRTMPURL != null && !mRTMPURL.isEmpty()) {
            mOnStartPushCallback = callback;

            // The first call binds the service. Later calls with a connected service restart
            // streaming with the new URL by pausing and resuming.
            if (streamerService == null) {
                Intent intent = new Intent(mContext.getApplicationContext(), StreamService.class);
                // Binding goes through the application context because stop unbinds through the
                // same context, and a connection must be unbound where it was bound.
                boolean result = mContext.getApplicationContext().bindService(intent, streamerConnection, Context.BIND_AUTO_CREATE | Context.BIND_DEBUG_UNBIND);
                // On false, mBound stays false and no connection callback follows.
                if (result) {
                    mBound = true;
                    if (Utile.isDebug()) {
                        Log.i(TAG, "start, url: " + mRTMPURL);
                    }
                } else {
                    Log.e(TAG, "start, failed to bind StreamService");
                }
            } else {
                if (Utile.isDebug()) {
                    Log.i(TAG, "start, url: " + mRTMPURL + " on streamerService");
                }
                this.pause();
                this.resume();
            }
        } else {
            if (Utile.isDebug()) {
                Log.i(TAG, "start,  null");
            }
        }
    }


    /**
     * Held in a field so the same instance given to bindService can be given to unbindService.
     */
    private ServiceConnection streamerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder injectedService) {
            if (Utile.isDebug()) {
                Log.d(TAG, "onServiceConnected, binder: " + injectedService);
            }

            // A binder of another type, or any other failure, is caught. Nothing streams then, and
            // a waiting start callback is told of the failure.
            try {
                StreamService.LocalBinder binder = (StreamService.LocalBinder) injectedService;
                streamerService = binder.getService();
                if (Utile.isDebug()) {
                    Log.d(TAG, "onServiceConnected, streamerService: " + streamerService);
                }

                // When a grant is already stored this streams at once. Otherwise it requests
                // permission, and the start callback is answered only later, from
                // onActivityResult.
                startPushIntent();

            } catch (Throwable e) {
                if (Utile.isDebug()) {
                    Log.d(TAG, "onServiceConnected, error: " + e.toString());
                }
                if (mOnStartPushCallback != null) {
                    mOnStartPushCallback.onStartPush(false);
                    mOnStartPushCallback = null;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (Utile.isDebug()) {
                Log.e(TAG, "onServiceDisconnected");
            }
            // The binding itself remains and mBound stays true, so stop still unbinds.
            streamerService = null;
        }
    };


    /**
     * Unbinds whenever bound, connected or not. It then stops streaming while streamerService is
     * still set, so the service is told to stop before the reference is dropped.
     */
    public void stop() {
        if (mContext != null) {
            if (mBound) {
                mContext.getApplicationContext().unbindService(streamerConnection);
                mBound = false;
            }
        }

        stopStreaming();
        if (Utile.isDebug()) {
            Log.i(TAG, "stop");
        }

        streamerService = null;
        // Clearing the static grant makes the next start ask for capture permission again.
        mResultIntent = null;
        mResultCode = 0;
    }


    public void pause() {
        if (Utile.isDebug()) {
            Log.d(TAG, "pause");
        }
        stopStreaming();
    }

    /**
     * While the service is already streaming, startStreaming declines, so the new URL takes effect
     * only after a pause, as start does.
     */
    public void resumeWithUrl(String url){
        if (Utile.isDebug()) {
            Log.d(TAG, "resumeWithUrl"+url);
        }
        this.mRTMPURL = url;
        startPushIntent();
    }

    public void resume() {
        if (Utile.isDebug()) {
            Log.d(TAG, "resume");
        }
        startPushIntent();
    }


    public boolean isStreaming() {
        if (mContext != null && streamerService != null) {
            return streamerService.isStreaming();
        }
        return false;
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Utile.isDebug()) {
            Log.e(TAG, "onActivityResult, " + "requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);
        }

        // Other request codes are ignored. The code is stored even on denial, which leaves it at 0
        // so the next attempt asks again.
        switch (requestCode) {
            case REQUEST_MEDIA_PROJECTION:
                mResultCode = resultCode;
                // The callback fires at most once per start and is then cleared.
                if (resultCode == Activity.RESULT_OK) {
                    if (Utile.isDebug()) {
                        Log.e(TAG, "onActivityResult, get capture permission success");
                    }
                    mResultIntent = data;

                    if (mOnStartPushCallback != null) {
                        // true here means the permission was granted, not that streaming has
                        // begun.
                        mOnStartPushCallback.onStartPush(true);
                        mOnStartPushCallback = null;
                    }

                    startPushIntent();

                } else {
                    mResultIntent = null;

                    if (mOnStartPushCallback != null) {
                        mOnStartPushCallback.onStartPush(false);
                        mOnStartPushCallback = null;
                    }
                }
                break;
        }
    }


    /**
     * Does nothing until both the URL and the service exist. Below API 21 and without a grant it
     * also does nothing.
     */
    private void startPushIntent() {
        if (mRTMPURL == null || streamerService == null) {
            if (Utile.isDebug()) {
                if (mRTMPURL == null) {
                    Log.e(TAG, "startPushIntent, url is null");
                }
                if (streamerService == null) {
                    Log.e(TAG, "startPushIntent, streamerService is null");
                }
            }
            return;
        }


        if (Utile.isDebug()) {
            Log.e(TAG, "startPushIntent, url: " + mRTMPURL + ", streamerService: " + streamerService);
        }


        if (Utile.isDebug()) {
            Log.i(TAG, "startPushIntent, mResultIntent: " + mResultIntent + ", resultCode: " + mResultCode);
        }

        if (mResultIntent != null && mResultCode != 0) {
            restoreStateFromService();
            startStreaming();
        } else {
            if (Build.VERSION.SDK_INT >= Build_VERSION_CODES_LOLLIPOP) {
                // The cast requires mContext to be an Activity; the null check after it only
                // covers a null context.
                Activity activity = (Activity) mContext;
                if (activity != null) {
                    MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                    // The result comes back through the host's onActivityResult under
                    // REQUEST_MEDIA_PROJECTION.
                    activity.startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
                } else {
                    if (Utile.isDebug()) {
                        Log.i(TAG, "startPushIntent, activity is null");
                    }
                }
            }
        }
    }


    private void restoreStateFromService() {
        if (Utile.isDebug()) {
            Log.i(TAG, "restoreStateFromService");
        }
        if (streamerService == null) {
            return;
        }
    }


    private void startStreaming() {
        if (Utile.isDebug()) {
            Log.i(TAG, "startStreaming");
        }
        if (streamerService == null) {
            if (Utile.isDebug()) {
                Log.e(TAG, "startStreaming, streamerService is null");
            }
            return;
        }

        Activity activity = (Activity) mContext;
        if (activity == null) {
            if (Utile.isDebug()) {
                Log.e(TAG, "startStreaming, activity is null");
            }
            return;
        }

        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // Keeps the screen on, dimmed, while streaming; one lock at a time. stopStreaming releases it.
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, getClass().getName());
            wakeLock.acquire();
        }

        // A running stream is left alone, so repeated resume calls do not restart it.
        if (streamerService != null && !streamerService.isStreaming()) {
            streamerService.startStreaming(mRTMPURL, activity);
        } else {
            if (Utile.isDebug()) {
                Log.e(TAG, "startStreaming, failed");
            }
        }
    }


    /**
     * Each step is guarded, so on an idle instance only the log line runs.
     */
    private void stopStreaming() {
        if (Utile.isDebug()) {
            Log.i(TAG, "stopStreaming");
        }
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        if (streamerService != null) {
            streamerService.stopStreaming();
        }
    }


    public void setMicrophoneMute(boolean mute) {
        try {
            // Sets the device microphone mute through AudioManager; a null mContext throws, and
            // the catch only logs it.
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.setMicrophoneMute(mute);
            }
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Log.d(TAG, "setMicrophoneMute, error: " + e.toString());
            }
        }
    }


    /**
     * success is true when capture permission was granted and false on denial or on a failure
     * while connecting the service.
     */
    public interface OnStartPushCallback {
        void onStartPush(boolean success);
    }


}
