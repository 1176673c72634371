/*
 * Wraps a screen-recording and video-composing library behind one process-wide instance. init must
 * run first: it sets up the library environment and keeps the Activity that later recorder,
 * composer and service calls use. Recording takes two steps: startRecordScreen(String, ...)
 * prepares a recorder and asks for capture, and the host forwards the result to the static
 * onActivityResult. On Android Q and later that starts RecordScreenService; earlier versions call
 * startRecordScreen(int, ...), which begins recording, and stopRecordScreen ends it. The two
 * generate methods cut time ranges from a video file and compose them into new MP4 files, one
 * reporting to a listener and the other paging through the input on a background thread.
 */
package com.weltara.sdk.qiniushortvideo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.qiniu.pili.droid.shortvideo.PLMediaFile;
import com.qiniu.pili.droid.shortvideo.PLMicrophoneSetting;
import com.qiniu.pili.droid.shortvideo.PLScreenRecordStateListener;
import com.qiniu.pili.droid.shortvideo.PLScreenRecorder;
import com.qiniu.pili.droid.shortvideo.PLScreenRecorderSetting;
import com.qiniu.pili.droid.shortvideo.PLShortVideoComposer;
import com.qiniu.pili.droid.shortvideo.PLShortVideoEnv;
import com.qiniu.pili.droid.shortvideo.PLVideoEncodeSetting;
import com.qiniu.pili.droid.shortvideo.PLVideoRange;
import com.qiniu.pili.droid.shortvideo.PLVideoSaveListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class QiniuShortVideo {
    private static final String TAG = "QiniuShortVideo";
    /**
     * Static, so it gates logging for every caller; several lines in the new-player method log
     * whatever its value.
     */
    private static boolean mDebug = false;
    private Activity mActivity = null;
    private boolean mIsInitialized = false;

    /**
     * Created lazily by the first getInstance call and then reused by every caller, including the
     * static onActivityResult.
     */
    private static QiniuShortVideo mInstance = null;
    /**
     * Passed to startActivityForResult by reqeustScreenCapture; onActivityResult uses it to route
     * that result to the permission listener.
     */
    private static final int REQUEST_SYSTEM_RECORD_SCREEN = 8500;

    /**
     * Written by reqeustScreenCapture and read by the static onActivityResult when the permission
     * result arrives.
     */
    private RequestScreenPermissionListener mRequestScreenPermissionListener = null;
    /**
     * Non-null from startRecordScreen(String, ...) until stopRecordScreen. While it is set, a
     * further prepare call is skipped, and startRecordScreen(int, ...) needs it to hand over the
     * capture result.
     */
    private PLScreenRecorder mScreenRecorder = null;

    /**
     * Holds the listener of the latest generate call. The compose callbacks read this field rather
     * than their argument, so a later call redirects the reports of an earlier compose that is
     * still running.
     */
    private VideoGenerateListener mVideoGenerateListener = null;

    // for new player
    long npStartTimeMS = 0;
    /**
     * End of the page being composed, in ms; together with npStartTimeMS it is shared between the
     * calling thread and the worker thread.
     */
    long npEndTimeMS = 0;
    /**
     * Page index, appended to each output file name and incremented after every compose starts.
     */
    int npVideoPage = 0;
    /**
     * Input length in ms, read by the worker loop. generateCompositionVideoWithTimeArray declares
     * a local of the same name, so it never writes this field.
     */
    long durationMS = 0;
    /**
     * Seconds per page; the new-player method rejects values under 10.
     */
    int npTimePerFile = 10;
    /**
     * Volatile because it is written by compose callbacks and polled by the worker thread.
     */
    volatile boolean isRuningComposition = false;
    Thread npWorker;
    String npParametersJson;
    String npInputFilePath;
    String npOutputFilePath;

    // Notification
    private String nTitle = "title";
    /**
     * nTitle and nContent travel to RecordScreenService as the n_title and n_content extras.
     */
    private String nContent = "content";

    /**
     * Kept so stopRecordScreenForegroundService can stop the same service it started; null until a
     * service has been started.
     */
    private Intent recordScreenServiceIntent;

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private QiniuShortVideo() {
    }

    public static void setDebug(boolean isDebug) {
        mDebug = isDebug;
    }

    public static QiniuShortVideo getInstance() {
        if (mInstance == null) {
            mInstance = new QiniuShortVideo();
        }
        return mInstance;
    }

    /**
     * A second call returns at once, even with a different Activity. If environment setup throws,
     * mIsInitialized stays false, so the recording methods keep returning early and init can be
     * tried again.
     */
    public void init(Activity activity) {
        if (mIsInitialized) {
            if (mDebug) {
                Log.w(TAG, "init, initialized");
            }
            return;
        }
        try {
            PLShortVideoEnv.init(activity.getApplicationContext());

            mActivity = activity;

            mIsInitialized = true;
        } catch (Throwable throwable) {
            if (mDebug) {
                Log.e(TAG, "init, Throwable: " + throwable.toString());
            }
        }
    }

    /**
     * A null activity falls back to the one stored by init. The listener is stored before the
     * intent starts so the static onActivityResult can find it; any failure, including a null
     * Activity on both sides, is caught and only logged.
     */
    public void reqeustScreenCapture(Activity activity, RequestScreenPermissionListener requestScreenPermissionListener) {
        if (activity == null) {
            activity = mActivity;
        }
        mRequestScreenPermissionListener = requestScreenPermissionListener;
        try {
            MediaProjectionManager projectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            Intent intent = projectionManager.createScreenCaptureIntent();
            activity.startActivityForResult(intent, REQUEST_SYSTEM_RECORD_SCREEN);
        } catch (Throwable throwable) {
            if (mDebug) {
                Log.e(TAG, "reqeustScreenCapture, Throwable: " + throwable.toString());
            }
        }
    }

    /**
     * Prepares the recorder and asks for screen capture; recording itself starts once the capture
     * result is handed to startRecordScreen(int, ...). While a recorder exists, the call does
     * nothing, so the new path, parameters and listener are all ignored until stopRecordScreen
     * runs.
     */
    public void startRecordScreen(String filePath, String parametersJson, PLScreenRecordStateListener recordStateListener) {
        if (!mIsInitialized) {
            if (mDebug) {
                Log.w(TAG, "startRecordScreen, not initialized");
            }
            return;
        }
        if (mScreenRecorder == null) {
            mScreenRecorder = new PLScreenRecorder(mActivity);
            mScreenRecorder.setRecordStateListener(recordStateListener);

            PLScreenRecorderSetting recorderSetting = new PLScreenRecorderSetting();
            // A missing key reads as 0. Invalid JSON stops configuration at that point and the
            // exception is swallowed; prepare below still runs with the record file set here.
            recorderSetting.setRecordFile(filePath);
            try {
                JSONObject json = new JSONObject(parametersJson);
                DisplayMetrics metric = mActivity.getResources().getDisplayMetrics();
                int w = json.optInt("RecordWidth");
                int h = json.optInt("RecordHeight");
                int fps = json.optInt("RecordFps");

                int dpi = metric.densityDpi;
                // fall back to the display size unless both dimensions are given
                int width = w > 0 && h > 0 ? w : metric.widthPixels;
                int height = w > 0 && h > 0 ? h : metric.heightPixels;
                // Bitrate is given in units of 1024, e.g. 2000 becomes 2048000; zero or a missing
                // key leaves the recorder's own bitrate untouched.
                int bitrate = json.optInt("RecordBitrate");
                recorderSetting.setRecordFile(filePath)
                        .setInputAudioEnabled(false)
                        .setSize(width, height)
                        .setDpi(dpi)
                        .setFps(fps);
                if (bitrate > 0) {
                    recorderSetting.setEncodingBitrate(bitrate * 1024);
                }
                if (mDebug) {
                    Log.d(TAG, "startRecordScreen"
                            + ", width: " + width
                            + ", height: " + height
                            + ", dpi: " + dpi
                            + ", fps: " + fps
                            + ", bitrate: " + bitrate + " * 1024"
                            + ", filePath: " + filePath);
                }
            } catch (Throwable throwable) {

            }

            // Passed with its default values.
            PLMicrophoneSetting microphoneSetting = new PLMicrophoneSetting();

            try {
                // Removes any file left at the path before the recorder is prepared; a failed
                // delete is ignored.
                new File(filePath).delete();
            } catch (Throwable throwable) {

            }

            mScreenRecorder.prepare(recorderSetting, microphoneSetting);
            // The capture request this starts comes back through onActivityResult with request
            // code 2008.
            mScreenRecorder.requestScreenRecord();
        } else {
            if (mDebug) {
                Log.d(TAG, "startRecordScreen, mScreenRecorder is not null");
            }
        }
    }

    /**
     * Clearing the reference lets the next startRecordScreen build a fresh recorder. The
     * foreground service is not stopped here.
     */
    public void stopRecordScreen() {
        if (!mIsInitialized) {
            if (mDebug) {
                Log.w(TAG, "stopRecordScreen, not initialized");
            }
            return;
        }
        if (mScreenRecorder == null) {
            if (mDebug) {
                Log.w(TAG, "stopRecordScreen, mScreenRecorder is null");
            }
            return;
        }
        if (mDebug) {
            Log.d(TAG, "stopRecordScreen");
        }
        mScreenRecorder.stop();
        mScreenRecorder = null;
    }

    /**
     * Invalid path or array arguments return without calling the listener. The listener gets -1
     * when the input reports no duration and -2 when no entry yields a usable range; otherwise it
     * hears from the composer.
     */
    public void generateCompositionVideoWithTimeArray(String inputFilePath, String[] timeArray, String outputFilePath, String parametersJson, VideoGenerateListener videoGenerateListener) {
        if (mDebug) {
            Log.d(TAG, "generateCompositionVideoWithTimeArray"
                    + ", inputFilePath: " + inputFilePath
                    + ", timeArray: " + (timeArray == null ? 0 : timeArray.length)
                    + ", outputFilePath: " + outputFilePath);
        }
        if (inputFilePath == null || inputFilePath.isEmpty()) {
            return;
        }
        if (timeArray == null || timeArray.length <= 0) {
            return;
        }
        if (outputFilePath == null || outputFilePath.isEmpty()) {
            return;
        }

        // The file is opened only to read its length and is released right away.
        PLMediaFile mediaFile = new PLMediaFile(inputFilePath);
        long durationMS = mediaFile.getDurationMs();
        mediaFile.release();
        if (mDebug) {
            Log.d(TAG, "generateCompositionVideoWithTimeArray, durationMS: " + durationMS);
        }
        if (durationMS <= 0) {
            if (videoGenerateListener != null) {
                videoGenerateListener.onFailed(-1);
            }
            return;
        }

        // Each entry is "start,length" in seconds. For example "5,10" on a 12000 ms input gives
        // start 5000 and end 15000, clamped to 12000. Empty entries, entries with fewer than two
        // parts, and non-numeric parts are skipped; parts after the second are ignored.
        Long startTimeMS = 0L;
        Long endTimeMS = 0L;
        List<PLVideoRange> videoRangeList = new ArrayList<PLVideoRange>();
        for (int i = 0; i < timeArray.length; i++) {
            String time = timeArray[i];
            if (time == null || time.isEmpty()) {
                continue;
            }
            String[] timeParts = time.split(",");
            if (timeParts == null || timeParts.length < 2) {
                continue;
            }
            try {
                startTimeMS = Long.parseLong(timeParts[0]) * 1000;
                // Checked before the length is parsed, so an entry starting at or past the end is
                // dropped even if its length is malformed.
                if (startTimeMS >= durationMS) {
                    continue;
                }
                endTimeMS = Long.parseLong(timeParts[1]) * 1000;
                endTimeMS = startTimeMS + endTimeMS;

                if (endTimeMS > durationMS) {
                    endTimeMS = durationMS;
                }
                // Drops empty ranges, e.g. "3,0" gives start 3000 and end 3000.
                if (startTimeMS >= endTimeMS) {
                    continue;
                }

                PLVideoRange videoRange = new PLVideoRange(inputFilePath);
                videoRange.setStartTime(startTimeMS);
                videoRange.setEndTime(endTimeMS);

                if (mDebug) {
                    Log.d(TAG, "generateCompositionVideoWithTimeArray"
                            + ", i: " + i
                            + ", startTimeMS: " + startTimeMS
                            + ", endTimeMS: " + endTimeMS
                            + ", durationMS: " + durationMS);
                }

                videoRangeList.add(videoRange);
            } catch (Throwable throwable) {
                if (mDebug) {
                    Log.e(TAG, "generateCompositionVideoWithTimeArray, Throwable: " + throwable.toString());
                }
            }
        }
        if (videoRangeList.size() <= 0) {
            if (videoGenerateListener != null) {
                videoGenerateListener.onFailed(-2);
            }
            return;
        }
        if (videoRangeList.size() < 2) {
            // split the single range so that its last second becomes a second range
            PLVideoRange videoRange = videoRangeList.get(0);
            // E.g. a single range 5000–12000 becomes 5000–11000, and the next lines add
            // 11000–12000.
            endTimeMS = videoRange.getEndTime() - 1000l;
            videoRange.setEndTime(endTimeMS);
            if (mDebug) {
                Log.d(TAG, "generateCompositionVideoWithTimeArray, i: " + 0
                        + ", startTimeMS: " + videoRange.getStartTime()
                        + ", endTimeMS: " + videoRange.getEndTime());
            }

            videoRange = new PLVideoRange(videoRange.getVideoPath());
            videoRange.setStartTime(endTimeMS);
            videoRange.setEndTime(endTimeMS + 1000l);
            if (mDebug) {
                Log.d(TAG, "generateCompositionVideoWithTimeArray, i: " + 1
                        + ", startTimeMS: " + videoRange.getStartTime()
                        + ", endTimeMS: " + videoRange.getEndTime());
            }
            videoRangeList.add(videoRange);
        }

        // Stored here so the anonymous callbacks below reach the listener through the field.
        mVideoGenerateListener = videoGenerateListener;
        // Defaults apply unless all four JSON values are present and positive. A missing key
        // throws and is caught, so the defaults stay. bitrate carries GenerateBitrate and is sent
        // times 1024, e.g. the default 1000 gives 1024000. GenerateFps is only checked for being
        // positive.
        int w = 1980;
        int h = 720;
        int bitrate = 1000;

        try {
            JSONObject json = new JSONObject(parametersJson);
            int sw = json.getInt("GenerateSizeWidth");
            int sh = json.getInt("GenerateSizeHeight");
            int sb = json.getInt("GenerateBitrate");
            int r = json.getInt("GenerateFps");
            if (sw > 0 && sh > 0 && sb > 0 && r > 0) {
                w = json.getInt("GenerateSizeWidth");
                h = json.getInt("GenerateSizeHeight");
                bitrate = json.getInt("GenerateBitrate");
                r = json.getInt("GenerateFps");
            }
        } catch (Throwable throwable) {

        }
        // Uses the Activity stored by init.
        PLShortVideoComposer composer = new PLShortVideoComposer(mActivity);
        PLVideoEncodeSetting encodeSetting = new PLVideoEncodeSetting(mActivity);
        encodeSetting.setPreferredEncodingSize(w, h)
                .setEncodingBitrate(bitrate * 1024)
                .setHWCodecEnabled(true);

        // Each callback wraps the listener call, so an exception thrown by the listener is logged
        // in debug mode and never propagates into the composer.
        composer.composeVideoRanges(videoRangeList, outputFilePath, encodeSetting, new PLVideoSaveListener() {
            @Override
            public void onSaveVideoSuccess(String filePath) {
                if (mDebug) {
                    Log.d(TAG, "generateCompositionVideoWithTimeArray, onSaveVideoSuccess: " + filePath);
                }
                if (mVideoGenerateListener != null) {
                    try {
                        mVideoGenerateListener.onSucceeded(filePath);
                    } catch (Throwable throwable) {
                        if (mDebug) {
                            Log.e(TAG, "generateCompositionVideoWithTimeArray, onSaveVideoSuccess, Throwable: " + throwable.toString());
                        }
                    }
                }
            }

            @Override
            public void onSaveVideoFailed(int errorCode) {
                if (mDebug) {
                    Log.e(TAG, "generateCompositionVideoWithTimeArray, onSaveVideoFailed: " + errorCode);
                }
                if (mVideoGenerateListener != null) {
                    try {
                        mVideoGenerateListener.onFailed(errorCode);
                    } catch (Throwable throwable) {
                        if (mDebug) {
                            Log.e(TAG, "generateCompositionVideoWithTimeArray, onSaveVideoFailed, Throwable: " + throwable.toString());
                        }
                    }
                }
            }

            @Override
            public void onSaveVideoCanceled() {
                if (mDebug) {
                    Log.d(TAG, "generateCompositionVideoWithTimeArray, onSaveVideoCanceled");
                }
                if (mVideoGenerateListener != null) {
                    try {
                        mVideoGenerateListener.onCanceled();
                    } catch (Throwable throwable) {
                        if (mDebug) {
                            Log.e(TAG, "generateCompositionVideoWithTimeArray, onSaveVideoCanceled, Throwable: " + throwable.toString());
                        }
                    }
                }
            }

            @Override
            public void onProgressUpdate(float percentage) {
                if (mDebug) {
                    // Truncates to a whole percent and logs only multiples of 25, e.g. 0.5 gives
                    // 50 and is logged, 0.51 gives 51 and is not.
                    int progress = (int) (percentage * 100);
                    if (progress % 25 == 0) {
                        Log.d(TAG, "generateCompositionVideoWithTimeArray, onProgressUpdate: " + progress + "%");
                    }
                }
                if (mVideoGenerateListener != null) {
                    try {
                        mVideoGenerateListener.onProgress(percentage);
                    } catch (Throwable throwable) {
                        if (mDebug) {
                            Log.e(TAG, "generateCompositionVideoWithTimeArray, onProgressUpdate, Throwable: " + throwable.toString());
                        }
                    }
                }
            }
        });
    }

    /**
     * Cuts the input into consecutive pages of timePerFile seconds, each written as its own file
     * of two ranges. It returns at once and reports nothing to the caller. Progress lives in the
     * np fields, so a call made while an earlier worker is still making pages is ignored.
     */
    public void generateCompositionVideoWithTimeArrayForNewPlayer(String inputFilePath, int timePerFile, String outputFilePath, String parametersJson) {
        // The check comes before the fields are reset, so a running worker's page cursor and paths
        // are left untouched.
        if (npWorker != null && npWorker.isAlive()) {
            return;
        }

        // The fields are reset before the arguments are checked, so even a rejected call clears
        // the previous run's progress.
        npStartTimeMS = 0;
        npEndTimeMS = 0;
        npTimePerFile = timePerFile;
        npParametersJson = parametersJson;
        npInputFilePath = inputFilePath;
        npOutputFilePath = outputFilePath;
        npVideoPage = 0;
        isRuningComposition = false;

        Log.d(TAG, "generateCompositionVideoWithTimeArrayForNewPlayer " +
                "inputFilePath=" +inputFilePath+" " +
                "timePerFile=" +timePerFile+" " +
                "outputFilePath=" +outputFilePath+" " +
                "parametersJson=" +parametersJson);

        if (inputFilePath == null || inputFilePath.isEmpty()) {
            return;
        }

        // Pages shorter than 10 seconds are refused without any report.
        if(timePerFile < 10)
        {
            return;
        }

        if (outputFilePath == null || outputFilePath.isEmpty()) {
            return;
        }

        PLMediaFile mediaFile = new PLMediaFile(inputFilePath);
        // Stored in the field so the worker thread can read it.
        durationMS = mediaFile.getDurationMs();
        mediaFile.release();
        if (mDebug) {
            Log.d(TAG, "generateCompositionVideoWithTimeArrayForNewPlayer, durationMS: " + durationMS);
        }
        if (durationMS <= 0) {
            Log.d(TAG, "generateCompositionVideoWithTimeArrayForNewPlayer too short!!, durationMS: " + durationMS);
            return;
        }

        // The worker runs one compose at a time. isRuningComposition is set before each compose
        // call and cleared by any of the three final callbacks, and the loop polls it every 50 ms
        // before starting the next page.
        Thread t = npWorker = new Thread(new Runnable() {
            public void run() {
                // Loops until the page cursor reaches the input length, starting one compose per
                // pass.
                while(npStartTimeMS < durationMS) {
                    // 检查当前生成mp4是否正在执行
                    if(isRuningComposition) {
                        try {
                            Thread.sleep(50);
                        }catch (Exception e){
                        }
                        continue;
                    }

                    // E.g. 10 s pages on a 25000 ms input give pages 0–10000, 10000–20000 and
                    // 20000–25000, the last one clamped.
                    npEndTimeMS = npStartTimeMS + npTimePerFile * 1000;
                    if(npEndTimeMS >= durationMS)
                    {
                        npEndTimeMS = durationMS;
                    }
                    Log.d(TAG, "generateCompositionVideoWithTimeArrayForNewPlayer MakeVideo page:"+npVideoPage+" Start:"+npStartTimeMS+"End:"+npEndTimeMS);

                    // The defaults and JSON parsing repeat for every page, with the same rules as
                    // in generateCompositionVideoWithTimeArray.
                    int w = 1980;
                    int h = 720;
                    int bitrate = 1000;

                    try {
                        JSONObject json = new JSONObject(npParametersJson);
                        int sw = json.getInt("GenerateSizeWidth");
                        int sh = json.getInt("GenerateSizeHeight");
                        int sb = json.getInt("GenerateBitrate");
                        int r = json.getInt("GenerateFps");
                        if (sw > 0 && sh > 0 && sb > 0 && r > 0) {
                            w = json.getInt("GenerateSizeWidth");
                            h = json.getInt("GenerateSizeHeight");
                            bitrate = json.getInt("GenerateBitrate");
                            r = json.getInt("GenerateFps");
                        }
                    } catch (Throwable throwable) {

                    }
                    PLShortVideoComposer composer = new PLShortVideoComposer(mActivity);
                    PLVideoEncodeSetting encodeSetting = new PLVideoEncodeSetting(mActivity);
                    encodeSetting.setPreferredEncodingSize(w, h)
                            .setEncodingBitrate(bitrate * 1024)
                            .setHWCodecEnabled(true);

                    List<PLVideoRange> videoRangeList = new ArrayList<PLVideoRange>();
                    PLVideoRange videoRange = new PLVideoRange(npInputFilePath);
                    // Each page is split in half into two ranges. For page 10000–20000 the half is
                    // 5000: the first range runs 9000–15000 after the one-second shift, and the
                    // second runs 15000–20000. The first page, and any page starting at 1000 or
                    // less, is not shifted.
                    long duration = (npEndTimeMS - npStartTimeMS)/2;

                    // 切头，前移一秒
                    videoRange.setStartTime(npStartTimeMS > 1000 ? npStartTimeMS - 1000 : npStartTimeMS);
                    videoRange.setEndTime(npStartTimeMS + duration);

                    PLVideoRange videoRange2 = new PLVideoRange(npInputFilePath);
                    videoRange2.setStartTime(npStartTimeMS + duration);
                    videoRange2.setEndTime(npEndTimeMS );

                    videoRangeList.add(videoRange);
                    videoRangeList.add(videoRange2);
                    Log.d(TAG, "generateCompositionVideoWithTimeArray, videoRange1:"+videoRange.getStartTime()+"_"+videoRange.getEndTime()+" videoRange2:"+videoRange2.getStartTime()+"_"+videoRange2.getEndTime());

                    // The callbacks only log and clear the flag; page results are not reported to
                    // any caller.
                    PLVideoSaveListener videoSaveListener = new PLVideoSaveListener() {

                        @Override
                        public void onSaveVideoSuccess(String filePath) {
                            if (mDebug) {
                                Log.d(TAG, "generateCompositionVideoWithTimeArray, onSaveVideoSuccess: " + filePath);
                            }

                            isRuningComposition = false;
                        }

                        @Override
                        public void onSaveVideoFailed(int errorCode) {
                            if (mDebug) {
                                Log.e(TAG, "generateCompositionVideoWithTimeArray, onSaveVideoFailed: " + errorCode);
                            }

                            isRuningComposition = false;
                        }

                        @Override
                        public void onSaveVideoCanceled() {
                            if (mDebug) {
                                Log.d(TAG, "generateCompositionVideoWithTimeArray, onSaveVideoCanceled");
                            }

                            isRuningComposition = false;
                        }

                        @Override
                        public void onProgressUpdate(float percentage) {
                            if (mDebug) {
                                int progress = (int) (percentage * 100);
                                if (progress % 25 == 0) {
                                    Log.d(TAG, "generateCompositionVideoWithTimeArray, onProgressUpdate: " + progress + "%");
                                }
                            }
                        }
                    };

                    // The name is the text between the NEW_PLAYER_VIDEO__ marker and .mp4 in the
                    // input path. For example, ".../NEW_PLAYER_VIDEO__abc.mp4" on page 2 gives
                    // "<output>/NewPlayerVideo/abc_2.mp4". The input path needs both markers in
                    // that order.
                    int start = npInputFilePath.indexOf("NEW_PLAYER_VIDEO__");
                    int end = npInputFilePath.indexOf(".mp4");
                    String name = npInputFilePath.substring(start + "NEW_PLAYER_VIDEO__".length(), end);
                    name = name + "_" + npVideoPage;
                    Log.d(TAG, "generateCompositionVideoWithTimeArray, name: " + name);
                    // Files go to a NewPlayerVideo folder under the output path; this code does
                    // not create that folder.
                    String outPut = npOutputFilePath + "/NewPlayerVideo/" + name + ".mp4";
                    Log.d(TAG, "generateCompositionVideoWithTimeArray, outPut: " + outPut);
                    // Set before the compose, whose callback may come at once and clear it.
                    isRuningComposition = true;
                    composer.composeVideoRanges(videoRangeList, outPut, encodeSetting, videoSaveListener);

                    // The cursor moves on as soon as the compose starts, not when it ends; the
                    // flag check at the top of the loop does the waiting.
                    npStartTimeMS = npEndTimeMS;
                    npVideoPage++;
                }

                // The last page's compose still reads the input until it reports back.
                while(isRuningComposition) {
                    try {
                        Thread.sleep(50);
                    }catch (Exception e){
                    }
                }

                // 删除老视频
                try {
                    // Reached once the last page's compose has finished.
                    File file = new File(npInputFilePath);
                    // Deleted whether the pages succeeded, failed or were canceled.
                    if (file.exists()) {
                        file.delete();
                        Log.d(TAG, "generateCompositionVideoWithTimeArray, deleteFile Success: " + npInputFilePath);
                    }
                }catch (Exception e)
                {
                    Log.d(TAG, "generateCompositionVideoWithTimeArray, deleteFile Failed: " + npInputFilePath);
                }

            }
        });
        t.start();
    }

    /**
     * Gives the capture result to the prepared recorder and starts recording only if the recorder
     * accepts it. It returns false without init, without a prepared recorder, or when the result
     * is rejected.
     */
    public boolean startRecordScreen(int requestCode, int resultCode, Intent data) {
        if (!mIsInitialized) {
            if (mDebug) {
                Log.w(TAG, "startRecordScreen, not initialized");
            }
            return false;
        }
        if (mScreenRecorder == null) {
            if (mDebug) {
                Log.w(TAG, "startRecordScreen, mScreenRecorder is null");
            }
            return false;
        }
        boolean isReady = mScreenRecorder.onActivityResult(requestCode, resultCode, data);
        if (mDebug) {
            Log.d(TAG, "startRecordScreen, isReady: " + isReady);
        }
        if (isReady) {
            mScreenRecorder.start();
        }
        return isReady;
    }

    /**
     * Read when the foreground service is next started, so a change does not affect a service that
     * is already running.
     */
    public void setNotificationParams(String title, String content) {
        nTitle = title;
        nContent = content;
    }

    /**
     * Packs the capture result and the notification text into the intent for RecordScreenService.
     * It is reached only from the Android Q and later branch of onActivityResult.
     */
    private void startRecordScreenForegroundService(int requestCode, int resultCode, Intent data) {
        recordScreenServiceIntent = new Intent(mActivity, RecordScreenService.class);
        recordScreenServiceIntent.putExtra("requestCode", requestCode);
        recordScreenServiceIntent.putExtra("resultCode", resultCode);
        recordScreenServiceIntent.putExtra("data", data);
        recordScreenServiceIntent.putExtra("n_title", nTitle);
        recordScreenServiceIntent.putExtra("n_content", nContent);
        mActivity.startForegroundService(recordScreenServiceIntent);
    }

    /**
     * Does nothing if no service was ever started; otherwise it stops the service through the
     * stored intent.
     */
    protected void stopRecordScreenForegroundService() {
        if (recordScreenServiceIntent == null) {
            return;
        }
        mActivity.stopService(recordScreenServiceIntent);
    }

    /**
     * Static because the host Activity has to forward its results here. It handles two request
     * codes: the permission request and the recorder's capture request. Any other code is ignored.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SYSTEM_RECORD_SCREEN) {
            if (getInstance().mRequestScreenPermissionListener != null) {
                getInstance().mRequestScreenPermissionListener.onResult(resultCode == Activity.RESULT_OK);
            }
        } else if (requestCode == 2008) {
            // request code used by the screen recorder's own capture request
            if (data == null) {
                // A null intent is treated as a failed capture: the recorder is stopped and
                // cleared, so startRecordScreen(String, ...) can prepare a new one.
                if (mDebug) {
                    Log.w(TAG, "onActivityResult, intent is null");
                }
                getInstance().stopRecordScreen();
            } else {
                // On Q and later, the capture result goes to RecordScreenService instead of the
                // recorder directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    getInstance().startRecordScreenForegroundService(requestCode, resultCode, data);
                } else {
                    if (getInstance().startRecordScreen(requestCode, resultCode, data)) {
                        if (mDebug) {
                            Log.d(TAG, "onActivityResult, recording...");
                        }
                    }
                }

            }
        }
    }

    /**
     * onFailed gets -1 for an input with no duration, -2 when no usable range remains, and
     * otherwise the composer's own error code.
     */
    public interface VideoGenerateListener {
        void onSucceeded(String filePath);

        void onFailed(int errorCode);

        void onCanceled();

        void onProgress(float percentage);
    }

    /**
     * onResult receives true only when the permission result is RESULT_OK.
     */
    public interface RequestScreenPermissionListener {
        void onResult(boolean isSucceeded);
    }
}
