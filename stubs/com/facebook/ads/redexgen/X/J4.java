// Stand-in for an ad-SDK internal that b8 calls (an ad service is not rebuilt): only the members b8 uses.
package com.facebook.ads.redexgen.X;

/** The logger's event manager, started in the background by b6. */
public interface J4 {
  void A00();
}
