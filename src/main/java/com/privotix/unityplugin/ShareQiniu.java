/*
 * Uploads a local file in the background and reports the outcome to a Unity game object through
 * UnitySendMessage. upload reads FilePath, Token and Key from the map and checks them, clears the
 * cancel flag and sets isUploading. It then starts a Put runnable on its own thread. Put loads the
 * file into memory, sends it with an HTTP PUT to the token, clears isUploading and sends the
 * "progress" and "complete" messages. Nothing reaches Unity until registerCallback has supplied a
 * game object name and a map whose keys are those event names. The static helpers taking an owner
 * give the package's Upload* classes access to the upload manager, both flags and message sending.
 */
package com.privotix.unityplugin;

import android.content.Context;

import com.qiniu.android.storage.UploadManager;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class ShareQiniu {
    private Context mContext;
    private static final String TAG = "ShareQiniu";

    // 单位: 字节
    private static final int MAX_BYTES = 4 * 1024 * 1024;

    /**
     * Both flags are written on the caller's thread and on the upload thread, so volatile makes
     * each write visible across threads.
     */
    private volatile boolean isCancelled = false;
    private volatile boolean isUploading = false;

    private String mGameObjectName = "";
    /**
     * Keys are event names such as "progress" and "complete"; values are the Unity method names to
     * call, cast to String in SendMessage.
     */
    private HashMap mCallbacks = null;

    // Upload manager used by UploadTask
    private UploadManager mUploadManager;

    public ShareQiniu(Context application) {
        mContext = application;
    }

    public void configDeveloperInfo(HashMap params) {
    }

    public void registerCallback(String gameObjectName, HashMap callbacks) {
        mGameObjectName = gameObjectName;
        mCallbacks = callbacks;
    }

    /**
     * Put reads this flag only after the request has ended, so true does not interrupt a transfer;
     * it turns the final report into "cancelled" whatever the HTTP result.
     */
    public void setCancelled(boolean val) {
        isCancelled = val;
    }

    /**
     * A message is dropped when no game object is registered or the map lacks strMethod; with
     * {"complete": "OnDone"}, "progress" is dropped and "complete" calls OnDone.
     */
    private void SendMessage(String strMethod,String strParam)
    {
        if(mGameObjectName!=null&&!mGameObjectName.isEmpty()){
            if(mCallbacks!=null && mCallbacks.containsKey(strMethod)){
                UnityPlayer.UnitySendMessage(mGameObjectName,(String)mCallbacks.get(strMethod),strParam);
            }
        }
    }

    static UploadManager getUploadManager(ShareQiniu owner) {
        return owner.mUploadManager;
    }

    static void setUploading(ShareQiniu owner, boolean uploading) {
        owner.isUploading = uploading;
    }

    static void sendMessage(ShareQiniu owner, String strMethod, String strParam) {
        owner.SendMessage(strMethod, strParam);
    }

    static boolean isCancelled(ShareQiniu owner) {
        return owner.isCancelled;
    }

    public void upload(HashMap params) {
        // A call during a running upload returns with no message, as do calls with a missing or
        // empty parameter below.
        if (isUploading) {
            return;
        }
        String path = (String) params.get("FilePath");
        String token = (String) params.get("Token");
        String key = (String) params.get("Key");
        if (path == null || path.isEmpty() || token == null || token.isEmpty() || key == null || key.isEmpty()) {
            return;
        }

        // Cleared first, so a cancel left over from the previous upload cannot mark this one
        // cancelled.
        setCancelled(false);

        // Set before the thread starts, so a call arriving at once is already refused; Put clears
        // it on every path.
        isUploading = true;

        new Thread(new Put(this, path, key, token), "ShareQiniuPut").start();
    }


    static final class Put implements Runnable {
        private final ShareQiniu owner;
        private final String key;
        private final String token;
        private final String filePath;

        Put(ShareQiniu owner, String filePath, String key, String token) {
            this.owner = owner;
            this.filePath = filePath;
            this.key = key;
            this.token = token;
        }

        /**
         * Copies the file in 16 KiB chunks and checks the size after each chunk; a file of exactly
         * 4194304 bytes passes, one byte more throws, and the stream is closed either way.
         */
        private static byte[] readFile(String srcFile) throws Exception {
            InputStream fis = new FileInputStream(srcFile);
            try {
                ByteArrayOutputStream fos = new ByteArrayOutputStream();
                byte[] buf = new byte[16 * 1024];
                while (true) {
                    int len = fis.read(buf);
                    if (len <= 0) {
                        break;
                    }
                    fos.write(buf, 0, len);
                    if (fos.size() > MAX_BYTES) {
                        throw new IllegalStateException("picture too large");
                    }
                }
                return fos.toByteArray();
            } finally {
                fis.close();
            }
        }

        @Override
        public void run() {
            String resultInfo = "";
            boolean succeeded = false;

            try {
                // The token serves directly as the PUT target, so it must be an http or https URL;
                // otherwise the catch reports "failed".
                if (!(token.startsWith("http://") || token.startsWith("https://"))) {
                    throw new IllegalArgumentException("token is not an upload URL");
                }
                // The file is read before any connection opens, so a missing or oversized file
                // fails without network traffic.
                byte[] data = readFile(filePath);
                URL url = new URL(token);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                try {
                    conn.setRequestMethod("PUT");
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(30000);
                    conn.setRequestProperty("Content-Type", "application/octet-stream");
                    // Fixes Content-Length at data.length, so the body is streamed without
                    // HttpURLConnection buffering it a second time.
                    conn.setFixedLengthStreamingMode(data.length);

                    OutputStream os = conn.getOutputStream();
                    os.write(data);
                    os.close();

                    // Waits for the reply within the 30 s read timeout; only 2xx succeeds, so 204
                    // passes while 403 fails with "HTTP 403".
                    int code = conn.getResponseCode();
                    succeeded = (code >= 200 && code < 300);
                    resultInfo = "HTTP " + code;
                } finally {
                    conn.disconnect();
                }
            } catch (Throwable e) {
                resultInfo = e.toString();
            }

            // Cleared before reporting, so the next upload call is accepted. A cancel outranks the
            // HTTP outcome. Success sends "progress" 1.0 before "complete".
            owner.isUploading = false;

            if (owner.isCancelled) {
                owner.SendMessage("complete","cancelled");
            } else if (succeeded) {
                owner.SendMessage("progress",String.valueOf(1.0));
                owner.SendMessage("complete","complete, , key: " + key + ", result: " + resultInfo);
            } else {
                owner.SendMessage("complete","failed, , key: " + key + ", result: " + resultInfo);
            }
        }
    }
}
