// Stand-in for PLDroidShortVideo: the encoder's size and bitrate.
package com.qiniu.pili.droid.shortvideo;

import android.content.Context;

public class PLVideoEncodeSetting {
    int width;
    int height;
    int bitrate;

    public PLVideoEncodeSetting(Context context) {
    }

    public PLVideoEncodeSetting setPreferredEncodingSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public PLVideoEncodeSetting setEncodingBitrate(int bitrate) {
        this.bitrate = bitrate;
        return this;
    }

    /**
     * The flag is ignored here, unlike the library, where it chooses hardware or software
     * encoding.
     */
    public PLVideoEncodeSetting setHWCodecEnabled(boolean enabled) {
        return this;
    }
}
