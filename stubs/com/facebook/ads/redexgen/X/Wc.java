// Stand-in for an ad-SDK internal that b8 calls (an ad service is not rebuilt): only the members b8 uses.
package com.facebook.ads.redexgen.X;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.SystemClock;

import java.util.UUID;

/** The SDK's Context, with its session. */
public class Wc extends ContextWrapper {
  private final Session session = new Session();

  public Wc(Context base) {
    super(base);
  }

  public Session A05() {
    return session;
  }

  /** The session that each event is stamped with: an id and its start in seconds. */
  public static final class Session {
    private final String id = UUID.randomUUID().toString();
    private final double start = SystemClock.elapsedRealtime() / 1000.0;

    public String A01() {
      return id;
    }

    public double A02() {
      return start;
    }
  }
}
