/*
 * Bridges a Unity game to the QiniuShortVideo singleton: Unity calls these static methods, they
 * pass the work on, and results come back through UnitySendMessage to the game object that Init
 * recorded. Callbacks are dropped while no game object name is set, so Init has to run first for
 * Unity to hear anything. Screen recording goes in steps (permission request, start, stop), and
 * one cached listener relays its state changes. Generated clips get a JPEG thumbnail written
 * beside them, and VideoInfo gives the same field set for both generation results and folder
 * listings. Payloads are JSON strings built from maps, where "msg" is 1 for success, -1 for
 * failure and 0 for cancel.
 */
package com.weltara.sdk.qiniushortvideo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.qiniu.pili.droid.shortvideo.PLScreenRecordStateListener;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class QiniuShortVideoManager {
    private static final String TAG = "QiniuShortVideoManager";
    /**
     * Starts as true, so paths and parameters are logged until SetDebug(false); SetDebug also
     * hands the flag to QiniuShortVideo.
     */
    private static boolean mDebug = true;

    /**
     * Unity receiver name; while it is empty no messages are sent. Only a non-empty name from Init
     * replaces it, so a later Init with null or "" keeps the earlier receiver.
     */
    private static String mGameObjectName = "";

    /**
     * Created by the first StartRecordScreen and reused for every later recording, so all of them
     * report to the same Unity callbacks.
     */
    private static PLScreenRecordStateListener mScreenRecordStateListener;

    public static void SetDebug(boolean debug) {
        mDebug = debug;
        QiniuShortVideo.setDebug(debug);
    }

    public static void Init(Activity activity, String gameObjectName, String parametersJson) {
        if (mDebug) {
            Log.d(TAG, "Init, gameObjectName: " + gameObjectName + ", parametersJson: "
                    + parametersJson);
        }

        if (gameObjectName != null && !gameObjectName.isEmpty()) {
            mGameObjectName = gameObjectName;
        }

        QiniuShortVideo.getInstance().init(activity);
    }

    public static void SetNotificationParams(String title, String content) {
        QiniuShortVideo.getInstance().setNotificationParams(title, content);
    }

    public static void ReqeustScreenCapture(Activity activity) {
        QiniuShortVideo.getInstance().reqeustScreenCapture(activity, new QiniuShortVideo.RequestScreenPermissionListener() {
            @Override
            public void onResult(boolean result) {
                if (mGameObjectName != null && !mGameObjectName.isEmpty()) {
                    // The permission result reaches Unity as the text "true" or "false".
                    UnityPlayer.UnitySendMessage(mGameObjectName, "OnScreenRecordScreenPermission", "" + result);
                }
            }
        });
    }

    public static void StartRecordScreen(String path, String parametersJson) {
        if (mDebug) {
            Log.d(TAG, "StartRecordScreen, filePath: " + path + ", parametersJson: "
                    + parametersJson);
        }

        // A missing path returns without any callback, so Unity gets no error for it.
        if (path == null || path.isEmpty()) {
            return;
        }

        if (mScreenRecordStateListener == null) {
            mScreenRecordStateListener = new PLScreenRecordStateListener() {
                @Override
                public void onError(int code) {
                    if (mGameObjectName != null && !mGameObjectName.isEmpty()) {
                        Map<String, String> map = new HashMap<>();
                        map.put("errorCode", "" + code);
                        // The numeric code is passed through as-is, while the message text is
                        // fixed.
                        map.put("errorMsg", "Unknown error");

                        UnityPlayer.UnitySendMessage(mGameObjectName, "OnScreenRecordError", ConvertJson(map));
                    }
                }

                @Override
                public void onReady() {
                    if (mGameObjectName != null && !mGameObjectName.isEmpty()) {
                        UnityPlayer.UnitySendMessage(mGameObjectName, "OnScreenRecordReady", "");
                    }
                }

                @Override
                public void onRecordStarted() {
                    if (mGameObjectName != null && !mGameObjectName.isEmpty()) {
                        UnityPlayer.UnitySendMessage(mGameObjectName, "OnScreenRecordStarted", "");
                    }
                }

                @Override
                public void onRecordStopped() {
                    if (mGameObjectName != null && !mGameObjectName.isEmpty()) {
                        UnityPlayer.UnitySendMessage(mGameObjectName, "OnScreenRecordStopped", "");
                    }
                }
            };
        }

        QiniuShortVideo.getInstance().startRecordScreen(path, parametersJson, mScreenRecordStateListener);
    }

    public static void StopRecordScreen() {
        QiniuShortVideo.getInstance().stopRecordScreen();
        // The recording is stopped before its foreground service, so the service is not torn down
        // while the recorder still runs.
        QiniuShortVideo.getInstance().stopRecordScreenForegroundService();
    }

    public static void GenerateCompositionVideoWithTimeArray(String filePath, String timesArray, String outPutPath,  String parametersJson) {

        if (mDebug) {
            Log.d(TAG, "GenerateCompositionVideoWithTimeArray, filePath: " + filePath + ", times: " + timesArray + ", outputFilePath: " +  outPutPath  + "parametersJson: " + parametersJson);
        }

        if(filePath == null || filePath.isEmpty()){
            return;
        }
        if (timesArray == null || timesArray.isEmpty()){
            return;
        }


        // Times come as one string separated by ";": "0;5;12" gives three entries, and "0;5;"
        // gives two because split drops trailing empty strings.
        String[] times  = timesArray.split(";");
        QiniuShortVideo.getInstance().generateCompositionVideoWithTimeArray(filePath, times,outPutPath, parametersJson, new QiniuShortVideo.VideoGenerateListener(){
            @Override
            public void onSucceeded(String savedFilePath) {
                if (mGameObjectName != null && !mGameObjectName.isEmpty()) {
                    if (savedFilePath == null) {
                        savedFilePath = "";
                    }

                    // The file at outPutPath is checked, not savedFilePath; if it is missing, the
                    // success is turned into onFailed(-3).
                    File file = new File(outPutPath);
                    //判断是否存在
                    if (!file.exists()) {
                        this.onFailed(-3);
                        return;
                    }
                    // The thumbnail goes next to the output with ".jpg" appended to the full name,
                    // e.g. "/v/clip.mp4" gives "/v/clip.mp4.jpg", where VideoInfo names it.
                    BitmapcreateImage(outPutPath, file.getName() + ".jpg");

                    Map<String, String> map = new HashMap<>();
                    // savedFilePath travels in "errorMsg" (as "" if null), and "data" holds
                    // VideoInfo for the output clip.
                    map.put("msg", "" + 1);
                    map.put("errorMsg", savedFilePath);
                    map.put("data", ConvertJson(VideoInfo(outPutPath)));

                    UnityPlayer.UnitySendMessage(mGameObjectName, "onGenerateVideo", ConvertJson(map));
                }
            }

            @Override
            public void onFailed(int code) {
                if (mGameObjectName != null && !mGameObjectName.isEmpty()) {
                    String errorMsg = "ErrorCode: " + String.valueOf(code);
                    Map<String, String> map = new HashMap<>();
                    map.put("msg", "" + -1);
                    map.put("errorMsg", errorMsg);
                    // Failure carries "data" as an empty JSON object "{}" so the payload keeps the
                    // same keys as success.
                    map.put("data", ConvertJson(new HashMap<>()));

                    UnityPlayer.UnitySendMessage(mGameObjectName, "onGenerateVideo", ConvertJson(map));
                }
            }

            @Override
            public void onCanceled() {
                if (mGameObjectName != null && !mGameObjectName.isEmpty()) {
                    String errorMsg = "Canceled";
                    Map<String, String> map = new HashMap<>();
                    // The cancel payload has no "data" key at all, unlike success and failure.
                    map.put("msg", "" + 0);
                    map.put("errorMsg", errorMsg);

                    UnityPlayer.UnitySendMessage(mGameObjectName, "onGenerateVideo", ConvertJson(map));
                }
            }

            @Override
            public void onProgress(float percentage) {
                if (mGameObjectName != null && !mGameObjectName.isEmpty()) {
                    // The progress value is sent as decimal text from String.valueOf, such as
                    // "0.5".
                    UnityPlayer.UnitySendMessage(mGameObjectName, "onGenerateVideoProgress", String.valueOf(percentage));
                }
            }
        });
    }

    /**
     * No listener is passed here, so nothing is sent to Unity for this generation.
     */
    public  static  void GenerateCompositionVideoWithTimeArrayForNewPlayer(String filePath, int ratioTypeInt, String destPath, String parametersJson) {
        QiniuShortVideo.getInstance().generateCompositionVideoWithTimeArrayForNewPlayer(filePath,  ratioTypeInt, destPath, parametersJson);
    }

    /**
     * Writes one frame of the video as a full-quality JPEG named thumbName in the video's folder.
     * A missing video, a frame that cannot be read or a write error leaves no thumbnail, and the
     * caller gets no report of it.
     */
    public static void BitmapcreateImage(String outPutPath,String thumbName){
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        File file = new File(outPutPath);
        if(file.exists()){
            media.setDataSource(file.getAbsolutePath());
            // With no time given, the retriever chooses which frame to return.
            Bitmap bitmap = media.getFrameAtTime();
            if(bitmap != null){
                try{
                    String parentPath = file.getParent();
                    File parentDir = new File(parentPath);
                    //判断文件夹是否存在
                    if(!parentDir .exists()  && !parentDir .isDirectory()){
                        // 如果文件夹不存在， 则创建
                        parentDir .mkdirs();
                    }

                    File thumbFile = new File(parentPath,thumbName);
                    // 创建文件输出流对象用来向外输出文件流
                    FileOutputStream outStream = new FileOutputStream(thumbFile);
                    // 以最高质量 100 压缩为 JPEG
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                    // close 和 flush 方法一般是成对出现
                    outStream.flush();
                    outStream.close();
                }catch(Throwable t ){
                    // Write errors are only printed, so generation still reports success without a
                    // thumbnail.
                    t.printStackTrace();
                }
            }
        }
        // The retriever is released on every path, including a missing file, and errors from
        // releasing are swallowed.
        try {
            media.release();
        } catch (Throwable t) {
        }
    }

    /**
     * One clip as onGenerateVideo and onGetVideos describe it; its thumbnail is "<clip>.jpg".
     */
    private static Map<String, String> VideoInfo(String outPutPath) {
        // Metadata is read before release. Duration is in milliseconds and the date is in whatever
        // format the container stores; both are strings, and either may be null if the container
        // lacks it.
        MediaMetadataRetriever retr = new MediaMetadataRetriever();
        File file = new File(outPutPath);
        String parentPath = file.getParent();
        String thumbName  = file.getName();
        retr.setDataSource(file.getAbsolutePath());
        String dur = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);// 播放时长单位为毫秒
        String date =retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);    // 日期
        // The size comes from the file system in bytes, not from the media metadata.
        String filesize = Long.toString(file.length());//文件大小
        try {
            retr.release();
        } catch (Throwable t) {
        }

        thumbName = thumbName + ".jpg";
        // The thumbnail path comes only from the naming rule and is not checked to exist;
        // "/v/clip.mp4" gives "/v/clip.mp4.jpg".
        String thumbPath = parentPath + "/" + thumbName;
        Log.d(TAG, ", parentPath: " + parentPath + ", duration: "
                + dur + ", date: " + date + "filesize: " + filesize + "thumbPath: " + thumbPath + "thumbName: " + thumbName);

        Map<String, String> info = new HashMap<>();
        info.put("fileSize", filesize);
        info.put("modificationDate", date);
        info.put("duration", dur);
        info.put("thumbName", thumbName);
        info.put("thumbPath", thumbPath);
        // All three of these keys carry the same full path.
        info.put("originalFilename", outPutPath);
        info.put("fileName", outPutPath);
        info.put("filePath", outPutPath);
        return info;
    }

    public static void GetVideosByCollectionName(String collectionName) {
        if (mDebug) {
            Log.d(TAG, "GetVideosByCollectionName, collectionPath: " + collectionName);
        }

        if (collectionName == null || collectionName.isEmpty()) {
            return;
        }

        // Without a receiver the folder is not read, since there would be nowhere to send the
        // result.
        if (mGameObjectName == null || mGameObjectName.isEmpty()) {
            return;
        }

        // Each ".mp4" file of the folder, by name; a folder with no videos gives "data":[]. The
        // value is a List, which needs ConvertJsonObject.
        List<Map<String, String>> videos = new ArrayList<>();
        // listFiles gives null when the path is not a readable directory, and the reply is then
        // "msg" 1 with an empty list.
        File[] files = new File(collectionName).listFiles();
        if (files != null) {
            // File ordering compares path names, so clips are listed in lexicographic path order.
            Arrays.sort(files);
            for (File file : files) {
                // The extension check is case-sensitive, so "clip.MP4" is skipped.
                if (file.isFile() && file.getName().endsWith(".mp4")) {
                    videos.add(VideoInfo(file.getPath()));
                }
            }
        }
        Map<String, Object> map = new HashMap<>();
        map.put("msg", "" + 1);
        map.put("data", videos);

        UnityPlayer.UnitySendMessage(mGameObjectName, "onGetVideos", ConvertJsonObject(map));
    }

    public static void DeleteVideo(String filePath) {
        if (mDebug) {
            Log.d(TAG, "DeleteVideo, filePath: " + filePath);
        }

        // The clip goes with the thumbnail that generation wrote beside it.
        boolean deleted = filePath != null && new File(filePath).delete();
        if (deleted) {
            // The thumbnail's delete result is ignored; if no thumbnail was written, nothing
            // happens.
            new File(filePath + ".jpg").delete();
        }

        // The deletion happens even when no receiver is set; only the report is skipped.
        if (mGameObjectName == null || mGameObjectName.isEmpty()) {
            return;
        }

        Map<String, String> map = new HashMap<>();
        // -1 when the clip could not be deleted.
        map.put("msg", "" + (deleted ? 1 : -1));

        UnityPlayer.UnitySendMessage(mGameObjectName, "onDeleteSuccess", ConvertJson(map));
    }

    /**
     * Gives "" if JSON building fails, so Unity always receives a string.
     */
    private static String ConvertJson(Map<String, String> params) {
        String value = "";
        try {
            value = new JSONObject(params).toString();
        } catch (Throwable t) {
            if (mDebug) {
                Log.e(TAG, "ConvertJson, Map, Throwable: " + t.toString());
            }
        }

        if (value == null) {
            return "";
        } else {
            return value;
        }
    }

    /**
     * Like ConvertJson, but it accepts any values, so a list of maps becomes a JSON array of
     * objects.
     */
    private static String ConvertJsonObject(Map<String, Object> params) {
        String value = "";
        try {
            value = new JSONObject(params).toString();
        } catch (Throwable t) {
            if (mDebug) {
                Log.e(TAG, "ConvertJson, Map, Throwable: " + t.toString());
            }
        }

        if (value == null) {
            return "";
        } else {
            return value;
        }
    }
}
