// Stand-in for the VK SDK 1.x image upload format (see com.vk.sdk.VKSdk).
package com.vk.sdk.api.photo;

public class VKImageParameters {
    public static VKImageParameters pngImage() {
        return new VKImageParameters();
    }
}
