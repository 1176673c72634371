// Stand-in for the TikTok open SDK (see com.bytedance.sdk.open.tiktok.api.TiktokOpenApi): an answer.
package com.bytedance.sdk.open.aweme.common.model;

public abstract class BaseResp {
    public int errorCode;
    public String errorMsg;

    public abstract int getType();
}
