// Stand-in for an ad-SDK internal that b8 calls (an ad service is not rebuilt): only the members b8 uses.
package com.facebook.ads.redexgen.X;

/** The other sending side that _9C builds. */
public class CV extends _9E {
}
