// Stand-in for an ad-SDK internal that b8 calls (an ad service is not rebuilt): only the members b8 uses.
package com.facebook.ads.redexgen.X;

/** An event's type. */
public enum J7 {
  A04, A06, A07, A08, A0B, A0C, A0D, A0E, A0F, A0G, A0H, A0I, A0K, A0L, A0O, A0P, A0Q, A0R;

  /** The type of that name, or null when there is none. */
  public static J7 A00(String name) {
    for (J7 type : values()) {
      if (type.name().equals(name)) return type;
    }
    return null;
  }
}
