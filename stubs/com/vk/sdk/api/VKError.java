// Stand-in for the VK SDK 1.x error (see com.vk.sdk.VKSdk).
package com.vk.sdk.api;

public class VKError {
    public static final int CANCELED = -1;
    /** VK API error codes used by the stand-in. */
    public static final int AUTH_FAILED = 5;
    public static final int BAD_PARAMETER = 100;
    public static final int NO_PERMISSION = 901;

    public final int errorCode;
    public final String errorMessage;

    public VKError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "VKError (" + errorCode + ": " + errorMessage + ")";
    }
}
