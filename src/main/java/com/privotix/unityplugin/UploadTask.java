/*
 * Starts an upload of the file through the owner's UploadManager, with UploadCompletion,
 * UploadProgress and UploadCancellation reporting back through that owner. If put throws, the
 * catch clears the uploading flag and sends a "failed" completion with the exception text.
 */
package com.privotix.unityplugin;

import com.qiniu.android.storage.UploadOptions;

class UploadTask implements Runnable {
    final ShareQiniu owner;
    private final String key;
    private final String token;
    private final String filePath;

    UploadTask(ShareQiniu owner, String filePath, String key, String token) {
        this.owner = owner;
        this.filePath = filePath;
        this.key = key;
        this.token = token;
    }

    @Override
    public void run() {
        try {
            // A null upload manager on the owner makes this call throw, which the catch below
            // reports as failed.
            ShareQiniu.getUploadManager(owner).put(filePath, key, token,
                    new UploadCompletion(this),
                    new UploadOptions(null, null,
                            false, new UploadProgress(this), new UploadCancellation(this)));
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError("ShareQiniu", "upload failed: " + e.toString());
            }
            ShareQiniu.setUploading(owner, false);
            ShareQiniu.sendMessage(owner,"complete","failed, ," +" key: " + key + ", result: " + e.toString());
        }

    }
}
