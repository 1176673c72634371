// Stand-in for Google Mobile Ads (an ad service, not rebuilt): initialisation completes on the
// main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        if (context == null) throw new IllegalArgumentException("Context cannot be null.");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onInitializationComplete(new InitializationStatus());
            }
        });
    }
}
