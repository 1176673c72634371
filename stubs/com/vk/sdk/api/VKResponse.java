// Stand-in for the VK SDK 1.x API answer (see com.vk.sdk.VKSdk).
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {
    public final VKRequest request;
    public final JSONObject json;

    VKResponse(VKRequest request, JSONObject json) {
        this.request = request;
        this.json = json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
