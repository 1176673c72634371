/*
 * Forwards each upload progress callback to Unity as a "progress" message carrying the value as
 * text, so 0.5 becomes "0.5".
 */
package com.privotix.unityplugin;

import com.qiniu.android.storage.UpProgressHandler;

class UploadProgress implements UpProgressHandler {
    final UploadTask task;

    UploadProgress(UploadTask task) {
        this.task = task;
    }

    @Override
    public void progress(String key, double percent) {
        if (Utile.isDebug()) {
            Utile.LogDebug("ShareQiniu", "upload, key: " + key + ", percent: " + percent);
        }
        ShareQiniu.sendMessage(task.owner, "progress",String.valueOf(percent));
    }
}
