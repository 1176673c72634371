// Stand-in for PLDroidShortVideo: what the screen recorder writes and at which size and rate.
package com.qiniu.pili.droid.shortvideo;

public class PLScreenRecorderSetting {
    String recordFile;
    int width;
    int height;
    int dpi;
    int fps;
    int bitrate = 4000 * 1024;

    public PLScreenRecorderSetting setRecordFile(String recordFile) {
        this.recordFile = recordFile;
        return this;
    }

    /**
     * The flag is ignored here, unlike the library, which then also records audio input.
     */
    public PLScreenRecorderSetting setInputAudioEnabled(boolean enabled) {
        return this;
    }

    public PLScreenRecorderSetting setSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public PLScreenRecorderSetting setDpi(int dpi) {
        this.dpi = dpi;
        return this;
    }

    public PLScreenRecorderSetting setFps(int fps) {
        this.fps = fps;
        return this;
    }

    public PLScreenRecorderSetting setEncodingBitrate(int bitrate) {
        this.bitrate = bitrate;
        return this;
    }
}
