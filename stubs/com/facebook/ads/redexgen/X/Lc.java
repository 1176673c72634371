// Stand-in for an ad-SDK internal that b8 calls (an ad service is not rebuilt): only the members b8 uses.
package com.facebook.ads.redexgen.X;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** The SDK's background executor: one daemon thread, tasks in order. */
public final class Lc {
  public static final Executor A08 = Executors.newSingleThreadExecutor(r -> {
    Thread thread = new Thread(r, "ad-sdk");
    thread.setDaemon(true);
    return thread;
  });
}
