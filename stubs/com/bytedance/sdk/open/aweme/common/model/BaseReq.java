// Stand-in for the TikTok open SDK (see com.bytedance.sdk.open.tiktok.api.TiktokOpenApi): a request.
package com.bytedance.sdk.open.aweme.common.model;

public abstract class BaseReq {
}
