// Stand-in for the VK SDK 1.x photo model (see com.vk.sdk.VKSdk): an uploaded photo by its id.
package com.vk.sdk.api.model;

public class VKApiPhoto {
    public VKApiPhoto(String attachment) {
    }
}
