// Stand-in for an ad-SDK internal that b8 calls (an ad service is not rebuilt): only the members b8 uses.
package com.facebook.ads.redexgen.X;

/** An event's category. */
public enum J6 { A04, A05 }
