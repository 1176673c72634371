// Stand-in for an ad-SDK internal that b8 calls (an ad service is not rebuilt): only the members b8 uses.
package com.facebook.ads.redexgen.X;

import java.util.ArrayList;
import java.util.List;

/** The task ABy starts: runs on Lc.A08 and records each token it ran for. */
public final class Q3 {
  public static final List<String> ran = new ArrayList<>();

  public Q3(Wc context) {
  }

  public void execute(final String[] tokens) {
    Lc.A08.execute(() -> {
      synchronized (ran) {
        for (String token : tokens) ran.add(token);
      }
    });
  }
}
