// Stand-in for the VK SDK 1.x request parameters (see com.vk.sdk.VKSdk).
package com.vk.sdk.api;

import java.util.HashMap;
import java.util.Map;

public class VKParameters extends HashMap<String, Object> {
    public VKParameters() {
    }

    public VKParameters(Map<String, Object> from) {
        super(from);
    }

    /** Pairs of name and value. */
    public static VKParameters from(Object... args) {
        VKParameters parameters = new VKParameters();
        for (int i = 0; i + 1 < args.length; i += 2) {
            parameters.put(String.valueOf(args[i]), args[i + 1]);
        }
        return parameters;
    }
}
