// Stand-in for PLDroidShortVideo (a video recorder and encoder that no registry serves): set-up
// only checks that it is given a context.
package com.qiniu.pili.droid.shortvideo;

import android.content.Context;

public class PLShortVideoEnv {
    public static void init(Context context) {
        if (context == null) throw new IllegalArgumentException("context is null");
    }
}
