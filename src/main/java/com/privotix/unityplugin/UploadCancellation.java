/*
 * Lets the upload manager poll for cancellation by reading the owning ShareQiniu's flag, which
 * setCancelled sets.
 */
package com.privotix.unityplugin;

import com.qiniu.android.storage.UpCancellationSignal;

class UploadCancellation implements UpCancellationSignal {
    final UploadTask task;

    UploadCancellation(UploadTask task) {
        this.task = task;
    }

    @Override
    public boolean isCancelled() {
        return ShareQiniu.isCancelled(task.owner);
    }
}
