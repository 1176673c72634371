/*
 * Watches the MediaStore image tables and reports newly added rows that look like screenshots. Two
 * content observers, one on the internal and one on the external image URI, put the URI of each
 * changed table into a deduplicating map. One background worker thread at a time drains that map:
 * for each URI it queries the newest row, then checks the row's path and DATE_TAKEN against the
 * listen start time, a 10-second window and a keyword list. Every query outcome goes to the media
 * callback as a message, and a matching path not reported recently goes to the screenshot callback
 * and is kept for getFilePath. startListen must run before any notification is handled, and
 * stopListen drops the callbacks and unregisters both observers.
 */
package com.privotix.unityplugin;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ScreenshotListener {
    private static final String TAG = "ScreenshotListener";
    /**
     * Column sets by API level: before 16 only path and date, from 16 width and height as well,
     * and from Q the relative path and display name replace DATA, the full path being rebuilt from
     * them after the query.
     */
    private static final String[] MEDIA_PROJECTIONS = new String[] { MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_TAKEN, };
    private static final String[] MEDIA_PROJECTIONS_API_16 = new String[] { MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_TAKEN,
                                                                       MediaStore.Images.ImageColumns.WIDTH, MediaStore.Images.ImageColumns.HEIGHT, };

    private static final String[] MEDIA_PROJECTIONS_API_Q = new String[] { MediaStore.Images.ImageColumns.RELATIVE_PATH, MediaStore.Images.ImageColumns.DISPLAY_NAME,
                                                                       MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.WIDTH, MediaStore.Images.ImageColumns.HEIGHT, };

    /**
     * Static, so keywords added or removed through the instance last for the whole process; the
     * first constructor run fills it.
     */
    private static List<String> mKeywords = null;
    /**
     * Paths already passed to the screenshot callback, held to at most 20 by checkCallback, so one
     * image triggers the callback only once while its path is still listed.
     */
    private final List<String> mHasCallbackPaths = new ArrayList<String>();

    private boolean mDebug		            	= false;
    private static ScreenshotListener mInstance = null;
    private Context mContext                 	= null;
    private MediaContentChangedCallback mMediaContentChangedCallback = null;
    private ScreenshotCallback mScreenshotCallback = null;
    /**
     * URI most recently handed to onMediaContentChanged, kept so redo can repeat that query;
     * cleared after a row is handled and on start and stop.
     */
    private Uri mContentUri                   	= null;
    /**
     * Last path delivered to the screenshot callback; an empty string until the first one.
     */
    private String mFilePath                   	= "";
    private boolean mIsListened              	= false;
    /**
     * Wall-clock milliseconds at which at least one observer registered; rows taken earlier are
     * rejected. It stays 0 when both registrations fail, and then the start-time check passes
     * every row.
     */
    private long mStartListenTime               = 0;
    /**
     * Observers get onChange through this main-looper handler, so the deduplicating callback runs
     * on the UI thread while the queries run on the worker.
     */
    private final Handler mUIHandler            = new Handler(Looper.getMainLooper());
    private MediaContentObserver mInternalObserver = null;
    private MediaContentObserver mExternalObserver = null;
    private MediaContentObserver.ChangedCallback onMediaContentChangedCallback = null;

    /**
     * The worker clears this field without holding the lock of checkNotifyThread, so volatile
     * makes that clear visible to the next caller.
     */
    private volatile Thread mNotifyThread = null;
    /**
     * Pending URIs keyed by their string form. Each observer always reports its own fixed table
     * URI, so at most two keys exist, and a burst of changes to one table collapses into one
     * entry.
     */
    private ConcurrentHashMap<String, Uri> mLastNotifiedURIInfos = new ConcurrentHashMap<>();

    /**
     * Receives "" when the query returned a row, otherwise a text saying why no row could be read.
     */
    public interface MediaContentChangedCallback {
        void onNotify(String message);
    }
    public interface ScreenshotCallback {
        void onNotify(String imagePath);
    }

    /**
     * Builds the single instance on the first call, checking again under the class lock so two
     * racing first calls still create one object.
     */
    public static ScreenshotListener getInstance() {
        if (mInstance == null) {
            synchronized (ScreenshotListener.class) {
                if (mInstance == null) {
                    mInstance = new ScreenshotListener();
                }
            }
        }
        return mInstance;
    }

    private ScreenshotListener() {
        // Entries are lowercase because checkScreenShot lowercases the path before the substring
        // test.
        if (mKeywords == null) {
            mKeywords = new ArrayList<String>();
            mKeywords.addAll(Arrays.asList(new String[] {
                    "screenshot",   "screen shot",   "screen-shot",   "screen_shot",
                    "screencapture","screen capture","screen-capture","screen_capture",
                    "screencap",    "screen cap",    "screen-cap",    "screen_cap",  "\u93b4\ue044\u7746",
            }));
        }
    }

    public void setDebug(boolean isDebug) {
            mDebug = isDebug;
    }

    /**
     * Keywords are matched as substrings of the lowercased path, so one containing uppercase
     * letters will not match.
     */
    public void addKeyword(String keyword) {
        if (keyword == null || keyword.isEmpty()) {
            return;
        }
        if (mKeywords != null) {
            mKeywords.add(keyword);
        }
    }

    /**
     * List.remove drops only the first equal entry, so a keyword added twice needs two removals.
     */
    public void removeKeyword(String keyword) {
        if (keyword == null || keyword.isEmpty()) {
            return;
        }
        if (mKeywords != null) {
            mKeywords.remove(keyword);
        }
    }

    public void startListen(Context context, MediaContentChangedCallback mediaContentChangedCallback, ScreenshotCallback screenshotCallback) {
        if (context == null) {
            if (mDebug) {
                Utile.LogWarn(TAG, "startListen, context is null");
            }
            return;
        }

        // A second call while listening changes nothing, keeping the first context and callbacks.
        if (mIsListened) {
            return;
        }

        mContext = context;
        mMediaContentChangedCallback = mediaContentChangedCallback;
        mScreenshotCallback = screenshotCallback;
        // Reset first so that, if both registrations below fail, the start time stays 0.
        mStartListenTime = 0;
        // Created once and reused on later starts until stopListen sets it to null.
        if (onMediaContentChangedCallback == null) {
            onMediaContentChangedCallback = new MediaContentObserver.ChangedCallback() {
                @Override
                public void onNotify(final Uri contentUri) {
                    if (contentUri == null) {
                        return;
                    }

                    try {
                        String uri = contentUri.toString();
                        if (uri == null || uri.isEmpty()) {
                            return;
                        }
                        // The URI is already waiting for the worker, so this notification adds
                        // nothing.
                        if (mLastNotifiedURIInfos.containsKey(uri)) {
                            if (mDebug) {
                                Utile.LogWarn(TAG, "startListen, onNotify, exist uri: " + uri);
                            }
                            return;
                        }
                        mLastNotifiedURIInfos.put(uri, contentUri);
                        if (mDebug) {
                            Utile.LogDebug(TAG, "startListen, onNotify, uri: " + uri);
                        }
                        // Starts a worker only if none is running; a running worker picks up the
                        // new entry on its next pass.
                        checkNotifyThread();
                    } catch (Throwable tr) {
                        if (mDebug) {
                            Utile.LogError(TAG, "startListen, onNotify, Throwable: " + tr.toString());
                        }
                    }
                }
            };
        }

        // From Q, notifyForDescendants is true, so changes reported on item URIs below each table
        // also reach the observers.
        boolean bGreaterQ = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
        try {
            mInternalObserver = new MediaContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, mUIHandler, onMediaContentChangedCallback);
            mContext.getContentResolver().registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, bGreaterQ, mInternalObserver);
            // Each registration is tried on its own, so a failure on the internal table still lets
            // the external one listen, and either success marks the listener active.
            mIsListened = true;
        } catch (Throwable tr) {
            if (mDebug) {
                Utile.LogError(TAG, "startListen, Throwable: " + tr.toString());
            } 
        }

        try {
            mExternalObserver = new MediaContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mUIHandler, onMediaContentChangedCallback);
            mContext.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, bGreaterQ, mExternalObserver);
            mIsListened = true;
        } catch (Throwable tr) {
            if (mDebug) {
                Utile.LogError(TAG, "startListen, Throwable: " + tr.toString());
            }
        }

        if (mIsListened) {
            mStartListenTime = System.currentTimeMillis();
        }
        mContentUri = null;
    } // end startListen

    /**
     * Synchronized so two notifications arriving together cannot both see no worker and start two
     * threads.
     */
    private synchronized void checkNotifyThread() {
        if (mNotifyThread == null) {
            try {
                mNotifyThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                        } catch (Throwable tr) {
                            if (mDebug) {
                                Log.w(TAG, "checkNotifyThread, run, setThreadPriority Throwable: " + tr.toString());
                            }
                        }

                        // Each pass takes one URI, queries it, removes it, and then either sleeps
                        // 100 ms and loops while entries remain or ends. With both tables queued,
                        // the two queries run about 100 ms apart.
                        while (true) {
                            Uri uriInfo = null;
                            try {
                                // the last entry in iteration order is processed next
                                Set<Map.Entry<String, Uri>> entrySet = mLastNotifiedURIInfos.entrySet();
                                for (Map.Entry<String, Uri> entryItem : entrySet) {
                                    uriInfo = entryItem.getValue();
                                }
                            } catch (Throwable tr) {
                                if (mDebug) {
                                    Utile.LogError(TAG, "checkNotifyThread, run, entrySet Throwable: " + tr.toString());
                                }
                            }

                            // An empty map means nothing to process, and the loop ends.
                            if (uriInfo == null) {
                                break;
                            }

                            try {
                                onMediaContentChanged(uriInfo);
                            } catch (Throwable tr) {
                                if (mDebug) {
                                    Utile.LogError(TAG, "checkNotifyThread, run, onMediaContentChanged Throwable: " + tr.toString());
                                }
                            }

                            try {
                                String uri = uriInfo.toString();
                                if (uri == null || uri.isEmpty()) {
                                    break;
                                }
                                // The entry is removed only after the query, so a change to the
                                // same table reported during the query is dropped as a duplicate.
                                mLastNotifiedURIInfos.remove(uri);
                                if (!mLastNotifiedURIInfos.isEmpty()) {
                                    try {
                                        Thread.sleep(100);
                                    } catch (Throwable tr) {
                                        if (mDebug) {
                                            Utile.LogError(TAG, "checkNotifyThread, run, sleep Throwable: " + tr.toString());
                                        }
                                    }
                                    continue;
                                } else {
                                    // Cleared so that the next notification starts a new worker.
                                    // One added before the clear found this worker still set, so
                                    // it is started for here.
                                    mNotifyThread = null;
                                    if (!mLastNotifiedURIInfos.isEmpty()) {
                                        checkNotifyThread();
                                    }
                                }
                            } catch (Throwable tr) {
                                if (mDebug) {
                                    Utile.LogError(TAG, "checkNotifyThread, run, remove Throwable: " + tr.toString());
                                }
                            }
                            // Reached after the last entry was handled or a step failed; either
                            // way the worker ends.
                            break;
                        }
                    }
                }, TAG  + "-checkNotifyThread");
                mNotifyThread.start();
            } catch (Throwable tr) {
                if (mDebug) {
                    Utile.LogError(TAG, "checkNotifyThread, run, new thread Throwable: " + tr.toString());
                }
            }
        }
    } // end checkNotifyThread

    /**
     * Callbacks and state are cleared even when not listening; the context is saved first because
     * unregistering needs it after the field is nulled.
     */
    public void stopListen() {
        Context context = mContext;
        mContext = null;
        mMediaContentChangedCallback = null;
        mScreenshotCallback = null;
        mStartListenTime = 0;
        // Nulling the shared callback makes the next startListen build a new one.
        onMediaContentChangedCallback = null;
        mContentUri = null;
        if (!mIsListened) {
            return;
        }

        mIsListened = false;

        if (mInternalObserver != null) {
            try {
                context.getContentResolver().unregisterContentObserver(mInternalObserver);
            } catch (Throwable tr) {
                if (mDebug) {
                    Utile.LogError(TAG, "stopListen, Throwable: " + tr.toString());
                }
            }
            mInternalObserver = null;
        }
        if (mExternalObserver != null) {
            try {
                context.getContentResolver().unregisterContentObserver(mExternalObserver);
            } catch (Throwable tr) {
                if (mDebug) {
                    Utile.LogError(TAG, "stopListen, Throwable: " + tr.toString());
                }
            }
            mExternalObserver = null;
        }
    } // end stopListen

    public String getFilePath() {
        return mFilePath;
    }

    /**
     * Repeats the query for the saved URI on the calling thread. The URI is cleared once a row is
     * handled, so this does work only after a query failed; with no saved URI it returns at once.
     */
    public void redo() {
        onMediaContentChanged(mContentUri);
    }

    private void onMediaContentChanged(final Uri contentUri) {
        // Saved before the checks so redo can retry this URI even when the method returns early.
        mContentUri = contentUri;
        if (!mIsListened) {
            return;
        }
        if (contentUri == null) {
            return;
        }

        if (mDebug) {
            Utile.LogDebug(TAG, "onMediaContentChanged, contentUri: " + contentUri.toString());
        }

        Cursor cursor = null;
        String[] arrMediaProjections = null;
        try {
            // 适配Build.VERSION_CODES.Q, 使用 MEDIA_PROJECTIONS_API_Q 获取相对路径与文件名
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                arrMediaProjections = MEDIA_PROJECTIONS;
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    arrMediaProjections = MEDIA_PROJECTIONS_API_Q;
                } else {
                    arrMediaProjections = MEDIA_PROJECTIONS_API_16;
                }
            }

            try {
                // Queries are tried in a fixed order until one returns a cursor: chosen columns
                // with "limit 1" appended to the sort order, chosen columns without the limit,
                // every column with the limit, every column without it, and last every column
                // sorted only by DATE_MODIFIED. Each exception is logged and the next form is
                // tried.
                cursor = mContext.getContentResolver().query(contentUri, arrMediaProjections,
                        null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC limit 1");
            } catch (Throwable tr) {
                cursor = null;
                if (mDebug) {
                    Utile.LogWarn(TAG, "onMediaContentChanged, MEDIA_PROJECTIONS, DESC limit 1, Throwable: " + tr.toString());
                }
            }
            if (cursor == null) {
                try {
                    cursor = mContext.getContentResolver().query(contentUri, arrMediaProjections,
                            null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
                } catch (Throwable tr) {
                    cursor = null;
                    if (mDebug) {
                        Utile.LogWarn(TAG, "onMediaContentChanged, MEDIA_PROJECTIONS, DESC, Throwable: " + tr.toString());
                    }
                }
            }
            if (cursor == null) {
                try {
                    cursor = mContext.getContentResolver().query(contentUri, null,
                            null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC limit 1");
                } catch (Throwable tr) {
                    cursor = null;
                    if (mDebug) {
                        Utile.LogWarn(TAG, "onMediaContentChanged, null, DESC limit 1, Throwable: " + tr.toString());
                    }
                }
            }
            if (cursor == null) {
                try {
                    cursor = mContext.getContentResolver().query(contentUri, null,
                            null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
                } catch (Throwable tr) {
                    cursor = null;
                    if (mDebug) {
                        Utile.LogWarn(TAG, "onMediaContentChanged, null, DESC, Throwable: " + tr.toString());
                    }
                }
            }
            if (cursor == null) {
                try {
                    cursor = mContext.getContentResolver().query(contentUri, null,
                            null, null, MediaStore.Images.Media.DATE_MODIFIED);
                } catch (Throwable tr) {
                    cursor = null;
                    if (mDebug) {
                        Utile.LogWarn(TAG, "onMediaContentChanged, null, , Throwable: " + tr.toString());
                    }
                }
            }

            if (cursor == null) {
                if (mDebug) {
                    Utile.LogWarn(TAG, "onMediaContentChanged, cursor is null");
                }
                // Failures and success are both reported through the media callback; a found row
                // is reported as "" before its columns are read.
                onMediaContentChanged("cursor is null");
                return;
            }
            if (!cursor.moveToFirst()) {
                if (mDebug) {
                    Utile.LogWarn(TAG, "onMediaContentChanged, cursor can not moveToFirst");
                }
                onMediaContentChanged("cursor can not moveToFirst");
                return;
            }
            onMediaContentChanged("");

            // From Q the path column is RELATIVE_PATH; before Q it is DATA, the absolute file
            // path.
            int dataIndex = cursor.getColumnIndex(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                    MediaStore.Images.ImageColumns.RELATIVE_PATH : MediaStore.Images.ImageColumns.DATA);
            int dateTakenIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);

            String data = cursor.getString(dataIndex);
             long dateTaken = cursor.getLong(dateTakenIndex);
            // From Q the full path is built from storage root, relative path and name, e.g.
            // "/storage/emulated/0" + "/" + "Pictures/Screenshots/" + "Screenshot_1.png" gives
            // "/storage/emulated/0/Pictures/Screenshots/Screenshot_1.png".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // RELATIVE_PATH is relative to the primary storage directory.
                File externalStorageFilePath = Environment.getExternalStorageDirectory();
                String externalStorageFilePathString = externalStorageFilePath.getAbsolutePath();
                int displayNameIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);
                String name = cursor.getString(displayNameIndex);
                // 拼接图片路径
                data = externalStorageFilePathString + "/" + data + name;
            }
            handleMediaRowData(data, dateTaken);

        } catch (Throwable tr) {
            if (mDebug) {
                Utile.LogError(TAG, "onMediaContentChanged, Throwable: " + tr.toString());
            }
            // An exception after the row was found means the media callback gets two messages: ""
            // and then this text.
            onMediaContentChanged(tr.toString());
        } finally {
            if (cursor != null) {
                // The cursor is closed on every path, including the early returns above.
                cursor.close();
            }
        }
    } // end onMediaContentChanged

    /**
     * Applies the screenshot checks to one row, sends a new match to the screenshot callback, and
     * clears the saved URI so redo has nothing to repeat.
     */
    private void handleMediaRowData(String imagePath, long dateTaken) {
        try {
            if (checkScreenShot(imagePath, dateTaken)) {
                if (mDebug) {
                    Utile.LogDebug(TAG, "handleMediaRowData, data: " + imagePath + ", dateTaken: " + dateTaken);
                }
                // The null check comes first so paths are not recorded as reported while nobody
                // receives them.
                if (mScreenshotCallback != null && !checkCallback(imagePath)) {
                    onScreenshot(imagePath);
                }
            } else {
                if (mDebug) {
                    Utile.LogWarn(TAG, "handleMediaRowData, data: " + imagePath + ", dateTaken: " + dateTaken + " may not be a sreenshot");
                }
            }
        } catch (Throwable tr) {
            if (mDebug) {
                Utile.LogError(TAG, "handleMediaRowData, Throwable: " + tr.toString());
            }
        }

        mContentUri = null;
    } // end handleMediaRowData

    /**
     * DATE_TAKEN is in milliseconds. Example: listening starts at T, the row's DATE_TAKEN is
     * T+5000 and now is T+12000; the gap is 7000 ms, within 10000, and a path ending in
     * "screenshots/a.png" contains "screenshot", so it passes.
     */
    private boolean checkScreenShot(String imagePath, long dateTaken) {
        /*
         * 判断依据一: 最后加入的照片时间是否在启动监听前
         */
        if (dateTaken < mStartListenTime) {
            return false;
        }

        /*
         * 判断依据二: 最后加入的照片时间是否在10秒内
         */
        long currTime = System.currentTimeMillis();
        if (currTime - dateTaken > 10 * 1000) {
            return false;
        }

        /*
         * 判断依据三: 路径是否包含关键字
         */
        if (imagePath == null || imagePath.isEmpty()) {
            return false;
        }

        imagePath = imagePath.toLowerCase();
        for (int i = 0; i < mKeywords.size(); i++) {
            if (imagePath.contains(mKeywords.get(i))) {
                return true;
            }
        }

        return false;
    } // end checkScreenShot

    /**
     * Returns true for a path already reported. Otherwise it records the path, first dropping the
     * five oldest when the list holds 20, so the size goes 20, 15, 16.
     */
    private boolean checkCallback(String imagePath) {
        if (mHasCallbackPaths.contains(imagePath)) {
            return true;
        }
        if (mHasCallbackPaths.size() >= 20) {
            for (int i = 0; i < 5; i++) {
                mHasCallbackPaths.remove(0);
            }
        }
        mHasCallbackPaths.add(imagePath);
        return false;
    } // end checkCallback

    /**
     * This overload takes the message text, unlike the Uri overload that runs the query.
     */
    private void onMediaContentChanged(String message) {
        if (mMediaContentChangedCallback != null) {
            mMediaContentChangedCallback.onNotify(message);
        }
    }

    /**
     * The path is stored before the callback runs, so getFilePath called inside the callback
     * already returns it.
     */
    private void onScreenshot(String imagePath) {
        mFilePath = imagePath;
        if (mScreenshotCallback != null) {
            mScreenshotCallback.onNotify(imagePath);
        }
    }

    /**
     * Forwards every change as the fixed table URI it was built with, not the changed item's URI,
     * so the worker always queries the whole table and takes its newest row.
     */
    private static final class MediaContentObserver extends ContentObserver {
        private Uri mContentUri = null;
        public interface ChangedCallback {
            void onNotify(Uri contentUri);
        }
        private ChangedCallback mChangedCallback = null;

        public MediaContentObserver(Uri contentUri, Handler handler, ChangedCallback changedCallback) {
            super(handler);
            mContentUri = contentUri;
            mChangedCallback = changedCallback;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (mChangedCallback != null) {
                mChangedCallback.onNotify(mContentUri);
            }
        }
    }
}
