// Stand-in for an ad-SDK internal that b8 calls (an ad service is not rebuilt): only the members b8 uses.
package com.facebook.ads.redexgen.X;

/** The J4 event manager over a J3 delegate. */
public final class b5 implements J4 {
  public b5(Wc context, J3 delegate) {
  }

  @Override
  public void A00() {
  }
}
