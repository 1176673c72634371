// Stand-in for an ad-SDK internal that b8 calls (an ad service is not rebuilt): only the members b8 uses.
package com.facebook.ads.redexgen.X;

/** SDK settings; a run sets them. */
public final class J0 {
  /** Which sending side the logger uses (see b8's constructor). */
  public static volatile boolean useDefaultSender;

  public static boolean A0U(Wc context) {
    return useDefaultSender;
  }
}
