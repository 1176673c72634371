// Stand-in for a VK SDK 1.x API method group (see com.vk.sdk.VKSdk).
package com.vk.sdk.api.methods;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;

public class VKApiBase {
    private final String group;

    public VKApiBase(String group) {
        this.group = group;
    }

    public VKRequest get(VKParameters params) {
        return prepareRequest("get", params);
    }

    protected VKRequest prepareRequest(String methodName, VKParameters params) {
        return new VKRequest(group + "." + methodName, params);
    }
}
