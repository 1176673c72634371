// Stand-in for the TikTok open SDK (TikTok sharing, a service that can't be had here; see
// com.bytedance.sdk.open.tiktok.api.TiktokOpenApi): the media of a share request.
package com.bytedance.sdk.open.aweme.base;

public class MediaContent {
    /** An ImageObject or a VideoObject. */
    public Object mMediaObject;
}
