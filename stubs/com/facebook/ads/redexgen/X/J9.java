// Stand-in for an ad-SDK internal that b8 calls (an ad service is not rebuilt): only the members b8 uses.
package com.facebook.ads.redexgen.X;

/** Builds the J3 delegate on a sending side. */
public final class J9 implements J3 {
  public static J3 A00(Wc context, CV sender) {
    return new J9();
  }

  public static J3 A01(Wc context, _9E sender) {
    return new J9();
  }
}
