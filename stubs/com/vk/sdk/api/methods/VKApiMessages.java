// Stand-in for the VK SDK 1.x messages method group (see com.vk.sdk.VKSdk).
package com.vk.sdk.api.methods;

public class VKApiMessages extends VKApiBase {
    public VKApiMessages() {
        super("messages");
    }
}
