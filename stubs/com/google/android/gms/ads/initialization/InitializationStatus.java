// Stand-in for Google Mobile Ads (an ad service, not rebuilt): the status given once initialised.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
    @Override
    public String toString() {
        return "InitializationStatus{ready}";
    }
}
