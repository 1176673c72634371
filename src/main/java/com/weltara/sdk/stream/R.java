package com.weltara.sdk.stream;

public final class R
{
    
}
