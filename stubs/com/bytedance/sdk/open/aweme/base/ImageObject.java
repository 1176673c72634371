// Stand-in for the TikTok open SDK (see com.bytedance.sdk.open.tiktok.api.TiktokOpenApi): images to share.
package com.bytedance.sdk.open.aweme.base;

import java.util.ArrayList;

public class ImageObject {
    public ArrayList<String> mImagePaths;
}
