// Stand-in for an ad-SDK internal that b8 calls (an ad service is not rebuilt): only the members b8 uses.
package com.facebook.ads.redexgen.X;

/** Builds the sending sides. */
public final class _9C {
  public static _9E A00(Wc context) {
    return new _9E();
  }

  public static CV A01(Wc context) {
    return new CV();
  }
}
