// Stand-in for an ad-SDK internal that b8 calls (an ad service is not rebuilt): only the members b8 uses.
package com.facebook.ads.redexgen.X;

/** The callback that goes with one sent event. */
public final class b7 {
  public b7(b8 logger, J2 event) {
  }
}
