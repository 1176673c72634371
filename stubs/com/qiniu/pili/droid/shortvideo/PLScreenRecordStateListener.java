// Stand-in for PLDroidShortVideo: the screen recorder's events.
package com.qiniu.pili.droid.shortvideo;

public interface PLScreenRecordStateListener {
    void onReady();

    void onError(int code);

    void onRecordStarted();

    void onRecordStopped();
}
