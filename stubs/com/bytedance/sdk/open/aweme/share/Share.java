// Stand-in for the TikTok open SDK (see com.bytedance.sdk.open.tiktok.api.TiktokOpenApi): the share
// request and its answer (type 4).
package com.bytedance.sdk.open.aweme.share;

import com.bytedance.sdk.open.aweme.base.MediaContent;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;

public class Share {
    public static final int TYPE = 4;

    public static class Request extends BaseReq {
        public MediaContent mMediaContent;
        /** The caller's activity that TikTok opens with its answer. */
        public String callerLocalEntry;
    }

    public static class Response extends BaseResp {
        public int subErrorCode;

        @Override
        public int getType() {
            return TYPE;
        }
    }
}
