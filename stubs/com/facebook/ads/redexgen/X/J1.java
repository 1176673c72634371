// Stand-in for an ad-SDK internal that b8 calls (an ad service is not rebuilt): only the members b8 uses.
package com.facebook.ads.redexgen.X;

import java.util.Map;

/** Builds a J2 event; each step is remembered by its name. */
public final class J1 {
  private final J2 event = new J2();

  private J1 step(String name) {
    event.steps.add(name);
    return this;
  }

  public J1 A04(String token) { event.token = token; return step("A04"); }
  public J1 A00(String sessionId) { event.sessionId = sessionId; return step("A00"); }
  public J1 A03(double sessionTime) { return step("A03"); }
  public J1 A05(Map<String, String> map) { event.map = map; return step("A05"); }
  public J1 A01(J6 category) { event.category = category; return step("A01"); }
  public J1 A02(J7 type) { event.type = type; return step("A02"); }
  public J1 A06(int count) { return step("A06"); }

  public J2 A07(Wc context) {
    step("A07");
    return event;
  }
}
