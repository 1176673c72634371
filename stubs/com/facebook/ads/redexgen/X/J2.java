// Stand-in for an ad-SDK internal that b8 calls (an ad service is not rebuilt): only the members b8 uses.
package com.facebook.ads.redexgen.X;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** One ad event as J1 built it. */
public final class J2 {
  public final List<String> steps = new ArrayList<>();
  public String token;
  public String sessionId;
  public Map<String, String> map;
  public J6 category;
  public J7 type;

  /** An event can be sent only with a category and a type. */
  public boolean A0B() {
    return category != null && type != null;
  }

  public String A07() {
    return token;
  }
}
