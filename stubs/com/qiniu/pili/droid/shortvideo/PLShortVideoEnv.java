// Stand-in for PLDroidShortVideo (a video recorder and encoder that no registry serves): it keeps
// the application context that the SDK is set up with.
package com.qiniu.pili.droid.shortvideo;

import android.content.Context;

public class PLShortVideoEnv {
    private static Context sContext;

    public static void init(Context context) {
        if (context == null) throw new IllegalArgumentException("context is null");
        sContext = context.getApplicationContext();
    }
}
