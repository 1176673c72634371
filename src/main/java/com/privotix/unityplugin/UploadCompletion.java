/*
 * Handles the upload manager's completion for an UploadTask: it clears the owner's uploading flag
 * first, then sends exactly one "complete" message. isOK reports "complete" with the key and
 * result text, and isCancelled reports "cancelled". Anything else, including a null ResponseInfo,
 * reports "failed". The result text joins the ResponseInfo and JSON parts only when each is
 * present.
 */
package com.privotix.unityplugin;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;

import org.json.JSONObject;

class UploadCompletion implements UpCompletionHandler {
    final UploadTask task;

    UploadCompletion(UploadTask task) {
        this.task = task;
    }

    @Override
    public void complete(String key, ResponseInfo info, JSONObject response) {

        ShareQiniu.setUploading(task.owner, false);

        String resultInfo = "";
        if (info != null) {
            resultInfo += "ResponseInfo: " + info.toString();
        }
        if (response != null) {
            resultInfo += ", JSONObject: " + response.toString();
        }

        if (Utile.isDebug()) {
            Utile.LogDebug("ShareQiniu", "upload, resultInfo: " + resultInfo);
        }

        if (info != null && info.isOK()) {
            ShareQiniu.sendMessage(task.owner, "complete","complete, ," +" key: " + key + ", result: " + resultInfo);
        } else if (info != null && info.isCancelled()) {
            ShareQiniu.sendMessage(task.owner, "complete","cancelled");
        } else {
            ShareQiniu.sendMessage(task.owner, "complete","failed, ," +" key: " + key + ", result: " + resultInfo);
        }

    }
}
