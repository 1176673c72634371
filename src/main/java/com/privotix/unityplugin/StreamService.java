/*
 * Captures the device screen into an H.264 encoder and pushes the encoded frames, together with
 * microphone audio, to an RTMP URL. startStreaming puts the service in the foreground, sizes the
 * capture from the default display, starts the encoder and opens the RTMP connection. Only when
 * the pusher reports the connected state does startPush start a thread that drains the encoder and
 * create the virtual display that feeds the encoder's input surface. The projection grant comes
 * from ShareStream's stored result code and intent, which must be set before the connection
 * succeeds. stopStreaming joins that thread, stops audio and RTMP, then frees encoder, surface,
 * display and projection.
 */
package com.privotix.unityplugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.easydarwin.easyrtmp.audio.AudioStream;
import org.easydarwin.easyrtmp.push.EasyRTMP;

public class StreamService extends Service {

    private static final String TAG = "StreamService";
    private static final int NOTIFICATION_ID = 1001;

    private Surface mSurface;
    private MediaCodec mMediaCodec;
    private VirtualDisplay mVirtualDisplay;
    private MediaProjectionManager mMpmngr;
    private MediaProjection mMpj;
    /**
     * The push loop runs while this is non-null; stopPush clears it to end the loop, and volatile
     * makes the loop thread see that change.
     */
    private volatile Thread mPushThread;
    /**
     * The tuning values are static so the setters can be called before the service exists; the
     * next configureMedia reads them.
     */
    private static AudioStream mAudioStream;
    private static String mRTMPUrl = "";
    private static int mFPS = 30;
    private static int mBitrate = 1200 * 1000; // 1200 kbps
    private static float mScreenScale = 1.0f;
    private static int mIFrameInterval = 2; // 2s
    private WindowManager wm;
    private int windowWidth;
    private int windowHeight;
    private int screenDensity;
    /**
     * The last SPS/PPS buffer from the encoder, prepended to every IDR frame before it is pushed.
     */
    private byte[] mPpsSps;
    private byte[] mH264Buffer;
    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    /**
     * Time of the last sync-frame request, reset when the push thread starts.
     */
    private long timeStamp = System.currentTimeMillis();
    private boolean mIsStreaming = false;
    static EasyRTMP mEasyRTMP;

    /**
     * Values outside 1..60 are ignored silently; zero must be kept out because configureMedia
     * divides by this value.
     */
    public static void setFPS(int fps) {
        if (fps > 0 && fps <= 60) {
            mFPS = fps;
        }
    }

    /**
     * Values outside 1..4,000,000 bits per second are ignored.
     */
    public static void setBitrate(int bitrate) {
        if (bitrate > 0 && bitrate <= 4000 * 1000) {
            mBitrate = bitrate;
        }
    }

    public static void setIFrameInterval(int seconds) {
        if (seconds <= 0) return;
        mIFrameInterval = seconds;
    }

    /**
     * Multiplies both display sides in createEnvironment, e.g. 1080x1920 at 0.5 gives 540x960;
     * there is no upper bound.
     */
    public static void setScreenScale(float scale) {
        if (scale <= 0) return;
        mScreenScale = scale;
    }

    // bind service
    private final IBinder binder = new LocalBinder();
    /**
     * Lets a client bound in the same process get the service object and call startStreaming and
     * stopStreaming on it directly.
     */
    public class LocalBinder extends Binder {
        StreamService getService() {
            return StreamService.this;
        }
    }

    public StreamService() {}

    @Override
    public void onCreate() {
        if (Utile.isDebug()) Log.d(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        if (Utile.isDebug()) Log.d(TAG, "onDestroy");
        stopStreaming();
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (Utile.isDebug()) Log.d(TAG, "onBind");
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (Utile.isDebug()) Log.d(TAG, "onUnbind");
        // Returning false means onRebind is not called when a client binds again.
        return false;
    }

    @SuppressLint("NewApi")
    private void configureMedia() {
        // Reads windowWidth and windowHeight, so createEnvironment must run first.
        MediaFormat videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, windowWidth, windowHeight);
        videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, mBitrate);
        videoFormat.setInteger (MediaFormat.KEY_FRAME_RATE, mFPS);
        // Surface colour format means frames arrive through the input surface created below, not
        // through queued input buffers.
        videoFormat.setInteger (MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        videoFormat.setInteger (MediaFormat.KEY_I_FRAME_INTERVAL, mIFrameInterval);
        videoFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
        videoFormat.setInteger(MediaFormat.KEY_CAPTURE_RATE, mFPS);
        // Repeat interval in microseconds, e.g. 1,000,000 / 30 = 33,333, so the encoder keeps
        // emitting frames while the screen is static.
        videoFormat.setInteger(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 1000000 / mFPS);
        try {
            mMediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        } catch (IOException e) {
            if (Utile.isDebug()) {
                e.printStackTrace();
            }
        }
        // If encoder creation failed, configuration is skipped and mSurface stays null.
        if (mMediaCodec != null) {
            mMediaCodec.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // MediaCodec requires createInputSurface after configure and before start.
            mSurface = mMediaCodec.createInputSurface();
            mMediaCodec.start();
        }
    }

    private void createEnvironment() {
        wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // Raw display size in pixels, scaled further down; density is taken before scaling and is
        // left unscaled.
        windowWidth = wm.getDefaultDisplay().getWidth();
        windowHeight = wm.getDefaultDisplay().getHeight();
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        screenDensity = metrics.densityDpi;

        // The cast truncates, e.g. 1080 * 0.333 gives 359.
        windowWidth = (int)(windowWidth * mScreenScale);
        windowHeight = (int)(windowHeight * mScreenScale);
    }

    @SuppressLint("NewApi")
    private void startVirtualDisplay() {
        // The projection is made only once per stream from the stored permission result, and the
        // stored values are then cleared so the same grant is not used again.
        if (mMpj == null) {
            mMpj = mMpmngr.getMediaProjection(ShareStream.mResultCode, ShareStream.mResultIntent);
            ShareStream.mResultCode = 0;
            ShareStream.mResultIntent = null;
        }  try {
            // Mirrors the screen into the encoder's input surface; a failure here is only logged
            // and leaves mVirtualDisplay null.
            mVirtualDisplay = mMpj.createVirtualDisplay("record_screen",
                                windowWidth, windowHeight, screenDensity,
                                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC
                                        | DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION
                                        | DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                                mSurface, null, null);
        } catch (Throwable err) {
            if (Utile.isDebug()) {
                Log.e(TAG, "startVirtualDisplay, error: " + err.toString());
            }
        }
    }

    /**
     * Only prepares and connects; capture and pushing begin later, from the callback, once state 2
     * arrives.
     */
    public void startStreaming(String rtmpUrl, Activity activity) {
        if (Utile.isDebug()) {
            Log.d(TAG, "startStreaming: " + rtmpUrl);
        }
        mRTMPUrl = rtmpUrl;

        // Runs before the projection manager is fetched or any projection is created.
        showForegroundNotification();

        mMpmngr = (MediaProjectionManager)getApplicationContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        createEnvironment();

        configureMedia();

        // A new pusher and audio stream are made on every call, replacing the static references.
        mEasyRTMP = new EasyRTMP(activity);
        mAudioStream = new AudioStream(mEasyRTMP);

        // Only state 2 (connected) acts, by calling startPush; every other state is just logged in
        // debug builds.
        EasyRTMP.OnInitPusherCallback callback = new EasyRTMP.OnInitPusherCallback() {
            @Override
            public void onCallback(int state) {
                if (state == 1) {
                    if (Utile.isDebug()) {
                        Log.d(TAG, "OnInitPusherCallback: EASY_RTMP_STATE_CONNECTING, ...");
                    }
                } else if (state == 2) {
                    if (Utile.isDebug()) {
                        Log.d(TAG, "OnInitPusherCallback: EASY_RTMP_STATE_CONNECTED, startPush");
                    }
                    startPush();
                } else if (state == 3 ||
                            state == 4) {
                    if (Utile.isDebug()) {
                        Log.e(TAG, "OnInitPusherCallback, mEasyRTMP connected failed or abort: " + state);
                    }
                } else if (state == 5) {
                    // nothing to do for this state
                } else if (state == 6) {
                    if (Utile.isDebug()) {
                        Log.e(TAG, "OnInitPusherCallback: EASY_RTMP_STATE_DISCONNECTED");
                    }
                } else if (state == 7) {
                    if (Utile.isDebug()) {
                        Log.e(TAG, "OnInitPusherCallback: EASY_RTMP_STATE_ERROR");
                    }
                } else {
                    if (Utile.isDebug()) {
                        Log.e(TAG, "OnInitPusherCallback: " + state);
                    }
                }
            }
        };
        mEasyRTMP.initPush(mRTMPUrl, getApplicationContext(), callback);
    }

    /**
     * Also called from onDestroy. Each step checks for null, so it can run when streaming never
     * started; the push thread is joined before release so it stops reading from the codec before
     * the codec is freed.
     */
    public void stopStreaming() {
        if (Utile.isDebug()) {
            Log.d(TAG, "stopStreaming");
        }
        stopPush();
        release();
        if (mMpj != null) {
            mMpj.stop();
            mMpj = null;
        }
        stopForeground(true);
    }

    public boolean isStreaming() {
        return mIsStreaming;
    }

    /**
     * A second connected callback while a thread is running does nothing.
     */
    private void startPush() {
        if (mPushThread != null) {
            return;
        }

        mPushThread = new Thread() {
            @Override
            public void run() {
                if (Utile.isDebug()) {
                    Log.e(TAG, "startPush, windowWidth: " + windowWidth + ", windowHeight: " + windowHeight);
                }
                // Audio recording starts on the push thread, after the connection is up.
                mAudioStream.startRecord();
                // Sized at 1.5 bytes per pixel, e.g. 1080x1920 gives 3,110,400 bytes, and shared
                // by IDR and non-IDR frames.
                mH264Buffer = new byte[(int)(windowWidth * windowHeight * 1.5)];
                timeStamp = System.currentTimeMillis();
                while (mPushThread != null) {
                    try {
                        // Waits up to 10,000 microseconds (10 ms) for an encoded buffer.
                        int index = mMediaCodec.dequeueOutputBuffer(mBufferInfo, 10000);
                        if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            try {
                                // wait 10ms
                                Thread.sleep(10);
                            } catch (InterruptedException e) {

                            }
                        } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            MediaFormat outputFormat = mMediaCodec.getOutputFormat();
                            if (Utile.isDebug()) Log.e(TAG, "encoder output format changed:: " + outputFormat);
                        } else if (index >= 0) {
                            ByteBuffer outputBuffer = mMediaCodec.getOutputBuffer(index);
                            // Reads the byte after a four-byte start code; its low five bits are
                            // the H.264 NAL unit type, where 7 is SPS and 8 is PPS.
                            int header = outputBuffer.get(4) & 0x1F;
                            if (header == 7 || header == 8) {
                                byte[] outDate = new byte[mBufferInfo.size];
                                // The whole configuration buffer is kept as is, replacing any
                                // earlier one.
                                outputBuffer.get(outDate);
                                mPpsSps = outDate;
                            } else if (header == 5) {
                                if (mPpsSps != null) {
                                    System.arraycopy(mPpsSps, 0, mH264Buffer, 0, mPpsSps.length);
                                    outputBuffer.get(mH264Buffer, mPpsSps.length, mBufferInfo.size);
                                    mEasyRTMP.push(mH264Buffer, 0, mPpsSps.length + mBufferInfo.size, System.currentTimeMillis(), 1);
                                }
                            } else {
                                outputBuffer.get(mH264Buffer, 0, mBufferInfo.size);
                                // Every 3 seconds an immediate sync frame is requested; the
                                // parameter API needs Android M or later, so older versions get no
                                // extra requests.
                                if ((System.currentTimeMillis() - timeStamp) >= 3000) {
                                    timeStamp = System.currentTimeMillis();
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        //i-frame
                                        Bundle bundle = new Bundle();
                                        bundle.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                                        mMediaCodec.setParameters(bundle);
                                    }
                                }
                                mEasyRTMP.push(mH264Buffer, 0, mBufferInfo.size, System.currentTimeMillis(), 1);
                            }
                            // Hands the buffer back to the encoder; this is skipped if anything
                            // above threw.
                            mMediaCodec.releaseOutputBuffer(index, false);
                        }
                    } catch (Throwable err) {
                        if (Utile.isDebug()) {
                            Log.e("mMediaCodec", "dequeue buffer error: " + err.toString());
                        }
                    }
                }
            }
        };

        // mIsStreaming turns true only here, after the connection is up, not in startStreaming.
        mPushThread.start();
        startVirtualDisplay();
        mIsStreaming = true;
    }

    @SuppressLint("NewApi")
    private void stopPush() {
        if (mPushThread != null) {
            // Clearing the field first lets the loop exit at its next check; join then waits for
            // the current dequeue of up to 10 ms to finish.
            Thread pushThread = mPushThread;
            mPushThread = null;
            try {
                pushThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Audio and RTMP are stopped only after the push thread has ended, so the loop no longer
        // pushes through them.
        if(mAudioStream != null) {
            mAudioStream.stop();
            mAudioStream = null;
        }
        if (mEasyRTMP != null) {
            mEasyRTMP.stop();
            mEasyRTMP = null;
        }
        mIsStreaming = false;
    }

    private void release() {
        if (Utile.isDebug()) {
            Log.i(TAG, " release() ");
        }
        // The encoder is stopped and released before its input surface and the virtual display
        // that draws into it.
        if (mMediaCodec != null) {
            mMediaCodec.stop();
            mMediaCodec.release();
            mMediaCodec = null;
        }
        if (mSurface != null){
            mSurface.release();
            mSurface = null;
        }
        if (mVirtualDisplay != null){
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
    }

    /**
     * Screen capture from a service needs it in the foreground, shown by an ongoing notification.
     */
    private void showForegroundNotification() {
        // The channel id is the TAG string, at low importance, named after the app label; creating
        // it again on a later call is harmless.
        NotificationManagerCompat.from(this).createNotificationChannel(
                new NotificationChannelCompat.Builder(TAG, NotificationManagerCompat.IMPORTANCE_LOW)
                        .setName(getApplicationInfo().loadLabel(getPackageManager())).build());
        Notification notification = new NotificationCompat.Builder(this, TAG)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setOngoing(true)
                .build();
        // The fixed notification id means repeated starts replace one notification, which
        // stopForeground removes.
        startForeground(NOTIFICATION_ID, notification);
    }
}
