package com.lanrevo.sdk.android.common;

public final class R {

    private R() {
    }

}
