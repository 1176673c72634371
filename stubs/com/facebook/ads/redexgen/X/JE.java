// Stand-in for an ad-SDK internal that b8 calls (an ad service is not rebuilt): only the members b8 uses.
package com.facebook.ads.redexgen.X;

import java.util.HashMap;
import java.util.Map;

/** Counts the events of each kind per token. */
public final class JE {
  private static final Map<String, Integer> counts = new HashMap<>();

  /** Counts one more event of that kind for the token and gives the count. */
  public static synchronized int A0A(String token, JB kind) {
    String key = token + "/" + kind.name();
    Integer count = counts.get(key);
    int next = (count == null ? 0 : count) + 1;
    counts.put(key, next);
    return next;
  }
}
