// Stand-in for PLDroidShortVideo's screen recorder (no screen is captured or encoded here): it
// asks the system for screen capture with request code 2008, is ready once that result is OK and
// carries data, and on stop writes the record file as a plain text note of what was recorded
// (size, rate and length), reporting each step through the state listener.
package com.qiniu.pili.droid.shortvideo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.SystemClock;

import java.io.FileWriter;
import java.io.IOException;

public class PLScreenRecorder {
    public static final int REQUEST_CODE = 2008;
    public static final int ERROR_NOT_READY = 1;
    public static final int ERROR_WRITE = 2;

    private final Activity mActivity;
    private PLScreenRecordStateListener mListener;
    private PLScreenRecorderSetting mSetting;
    private boolean mReady;
    private long mStartedAt = -1;

    public PLScreenRecorder(Activity activity) {
        mActivity = activity;
    }

    public void setRecordStateListener(PLScreenRecordStateListener listener) {
        mListener = listener;
    }

    public boolean prepare(PLScreenRecorderSetting setting, PLMicrophoneSetting microphoneSetting) {
        mSetting = setting;
        return setting != null && setting.recordFile != null;
    }

    public void requestScreenRecord() {
        MediaProjectionManager manager = (MediaProjectionManager) mActivity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        mActivity.startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CODE);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        mReady = requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null
                && mSetting != null && mSetting.recordFile != null;
        if (mReady && mListener != null) mListener.onReady();
        return mReady;
    }

    public void start() {
        if (!mReady) {
            if (mListener != null) mListener.onError(ERROR_NOT_READY);
            return;
        }
        mStartedAt = SystemClock.elapsedRealtime();
        if (mListener != null) mListener.onRecordStarted();
    }

    public void stop() {
        if (mStartedAt < 0) return;
        long length = SystemClock.elapsedRealtime() - mStartedAt;
        mStartedAt = -1;
        try (FileWriter out = new FileWriter(mSetting.recordFile)) {
            out.write("screen record " + mSetting.width + "x" + mSetting.height + " dpi " + mSetting.dpi
                    + " fps " + mSetting.fps + " bitrate " + mSetting.bitrate + " length " + length + " ms\n");
        } catch (IOException e) {
            if (mListener != null) mListener.onError(ERROR_WRITE);
            return;
        }
        if (mListener != null) mListener.onRecordStopped();
    }
}
