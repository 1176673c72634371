// Stand-in for an ad-SDK internal that b8 calls (an ad service is not rebuilt): only the members b8 uses.
package com.facebook.ads.redexgen.X;

/** The kinds of event that JE counts per token. */
public enum JB { A06, A0I, A0T, A0V, A0W, A0Y, A0c, A0e, A0f }
