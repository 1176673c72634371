// Stand-in for the VK SDK 1.x API method groups (see com.vk.sdk.VKSdk).
package com.vk.sdk.api;

import com.vk.sdk.api.methods.VKApiBase;

public class VKApi {
    public static VKApiBase users() {
        return new VKApiBase("users");
    }

    public static VKApiBase friends() {
        return new VKApiBase("friends");
    }
}
