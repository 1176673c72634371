// Stand-in for the VK SDK 1.x photo list (see com.vk.sdk.VKSdk).
package com.vk.sdk.api.model;

import java.util.ArrayList;

public class VKPhotoArray extends ArrayList<VKApiPhoto> {
}
