// Stand-in for an ad-SDK internal that b8 calls (an ad service is not rebuilt): only the members b8 uses.
package com.facebook.ads.redexgen.X;

import java.util.ArrayList;
import java.util.List;

/** The sending side: keeps every event it is given, in order, so that a run can read them. */
public class _9E {
  public final List<J2> sent = new ArrayList<>();

  public synchronized void AEE(J2 event, b7 callback) {
    sent.add(event);
    System.out.println("ad event " + event.type + "/" + event.category + " token=" + event.token + " map=" + event.map + " steps=" + event.steps);
  }
}
