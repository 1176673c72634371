// Stand-in for PLDroidShortVideo: a media file whose length is read through the platform's
// MediaMetadataRetriever (0 when the file can't be read).
package com.qiniu.pili.droid.shortvideo;

import android.media.MediaMetadataRetriever;

public class PLMediaFile {
    private final MediaMetadataRetriever mRetriever = new MediaMetadataRetriever();
    private boolean mOpened;

    public PLMediaFile(String path) {
        try {
            mRetriever.setDataSource(path);
            mOpened = true;
        } catch (RuntimeException e) {
            mOpened = false;
        }
    }

    public long getDurationMs() {
        if (!mOpened) return 0;
        try {
            String duration = mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public void release() {
        try {
            mRetriever.release();
        } catch (Exception e) {
            // already released
        }
    }
}
