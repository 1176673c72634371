// Stand-in for an ad-SDK internal that b8 calls (an ad service is not rebuilt): only the members b8 uses.
package com.facebook.ads.redexgen.X;

/** Starts the logger's event manager. */
public final class b6 implements Runnable {
  private final b8 logger;

  public b6(b8 logger) {
    this.logger = logger;
  }

  @Override
  public void run() {
    b8.A00(logger).A00();
  }
}
