// Stand-in for the ad SDK's dynamic loader (an ad service is not rebuilt): only the members b8 uses.
// The init API keeps each context it is told about, so that a run can read them.
package com.facebook.ads.internal.dynamicloading;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class DynamicLoaderFactory {
  /** Every context that onAdEventManagerCreated was called with, in order. */
  public static final List<Context> adEventManagersCreated = new ArrayList<>();

  public static Loader makeLoader(Context context) {
    return new Loader();
  }

  public static final class Loader {
    public InitApi getInitApi() {
      return new InitApi();
    }
  }

  public static final class InitApi {
    public void onAdEventManagerCreated(Context context) {
      synchronized (adEventManagersCreated) {
        adEventManagersCreated.add(context);
      }
    }
  }
}
