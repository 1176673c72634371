package com.weltara.sdk.qiniushortvideo;

public final class R {
}
