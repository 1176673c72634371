package com.facebook.ads.redexgen.X;

import android.text.TextUtils;
import android.util.Log;

import com.facebook.ads.internal.dynamicloading.DynamicLoaderFactory;

import java.util.Arrays;
import java.util.Map;

/**
 * Event logger for this class's J5 calls. A01 hands out one shared instance. Each logging method
 * builds its event with J1 and passes it to A05.
 */
public final class b8 implements J5 {
  public static void A03() {
    A04 = new byte[]{-90, -21, -4, -21, -12, -6, -76, -88, -37, -37, -52, -44, -41, -37, -48, -43, -50, -121, -37,
        -42, -121, -45, -42, -50, -121, -56, -43, -121, -48, -43, -35, -56, -45, -48, -53, -121};
  }

  static {
    // A02 reads A04, so the table is filled before anything else in the class runs.
    A03();
    A05 = b8.class.getSimpleName();
    A06 = false;
  }

  public static final String A05;

  public static J5 A03;

  @Override
  public final void ABy(String token) {
    // The token is handed to a new Q3 task started with execute.
    new Q3(this.A00).execute(new String[]{token});
  }

  public static byte[] A04;

  public final J4 A02;
  public final Wc A00;
  public static volatile boolean A06;
  public final _9E A01;

  /**
   * Synchronized so that concurrent first calls cannot create two instances. Once the instance
   * exists, later wc arguments are ignored.
   */
  public static synchronized J5 A01(Wc wc) {
    if (A03 == null) {
      A03 = new b8(wc);
    }
    return A03;
  }

  public static J4 A00(b8 logger) {
    return logger.A02;
  }

  /**
   * An event whose A0B() is false is dropped after an error log that includes its A07() value.
   * Every other event goes to A01 with a b7 callback bound to that event.
   */
  private void A05(J2 event) {
    String logTag;
    if (!event.A0B()) {
      logTag = A05;
      String prefix = A02(7, 29, 24);
      StringBuilder sb = new StringBuilder();
      sb.append(prefix);
      sb.append(event.A07());
      Log.e(logTag, sb.append(A02(0, 7, 55)).toString());
      return;
    }
    this.A01.AEE(event, new b7(this, event));
  }

  /**
   * The hook runs at most once per process. The flag is set only after the call returns, so if the
   * call throws, the next constructor tries again.
   */
  public static synchronized void A04(Wc wc) {
    if (A06) {
      return;
    }
    DynamicLoaderFactory.makeLoader(wc).getInitApi().onAdEventManagerCreated(wc);
    A06 = true;
  }

  /**
   * J0.A0U(wc) chooses A01 and the J3 delegate together. In both branches the delegate is built on
   * the same object that becomes A01.
   */
  public b8(Wc wc) {
    this.A00 = wc;
    J3 delegate;
    if (J0.A0U(wc)) {
      this.A01 = _9C.A00(wc);
      delegate = J9.A01(wc, this.A01);
    } else {
      CV cv = _9C.A01(wc);
      delegate = J9.A00(wc, cv);
      this.A01 = cv;
    }
    this.A02 = new b5(wc, delegate);
    // b6 receives this instance, so it is posted only after every final field is assigned.
    Lc.A08.execute(new b6(this));
    A04(wc);
  }

  @Override
  public final void A8T(String token, Map<String, String> map) {
    // A null or empty token drops the event. A89, A8C, A8S and A8e have no such check and forward
    // any token.
    if (TextUtils.isEmpty(token)) {
      return;
    }
    A05(new J1().A04(token).A00(this.A00.A05().A01()).A03(this.A00.A05().A02()).A05(map).A01(J6.A04).A02(J7.A0I).A07(this.A00));
  }

  @Override
  public final void A89(String token, Map<String, String> map) {
    A05(new J1().A04(token).A00(this.A00.A05().A01()).A03(this.A00.A05().A02()).A05(map).A01(J6.A04).A02(J7.A04).A07(this.A00));
  }

  @Override
  public final void A8C(String token, Map<String, String> map) {
    A05(new J1().A04(token).A00(this.A00.A05().A01()).A03(this.A00.A05().A02()).A05(map).A01(J6.A04).A02(J7.A06).A07(this.A00));
  }

  @Override
  public final void A8S(String token, Map<String, String> map, String typeName, J6 category) {
    // This is the only call that takes the category from the caller and resolves the type from a
    // name through J7.A00.
    A05(new J1().A04(token).A00(this.A00.A05().A01()).A03(this.A00.A05().A02()).A05(map).A01(category).A02(J7.A00(typeName)).A07(this.A00));
  }

  @Override
  public final void A8Q(String token, Map<String, String> map) {
    if (TextUtils.isEmpty(token)) {
      return;
    }
    // Unlike the plain events, this one also attaches JE.A0A's result for the token and its own JB
    // constant.
    A05(new J1().A04(token).A00(this.A00.A05().A01()).A03(this.A00.A05().A02()).A05(map).A01(J6.A04).A02(J7.A0G).A06(JE.A0A(token, JB.A0W)).A07(this.A00));
  }

  @Override
  public final void A8O(String token, Map<String, String> map) {
    if (TextUtils.isEmpty(token)) {
      return;
    }
    A05(new J1().A04(token).A00(this.A00.A05().A01()).A03(this.A00.A05().A02()).A05(map).A01(J6.A05).A02(J7.A0H).A06(JE.A0A(token, JB.A0V)).A07(this.A00));
  }

  @Override
  public final void A8E(String token, Map<String, String> map) {
    if (TextUtils.isEmpty(token)) {
      return;
    }
    A05(new J1().A04(token).A00(this.A00.A05().A01()).A03(this.A00.A05().A02()).A05(map).A01(J6.A04).A02(J7.A08).A06(JE.A0A(token, JB.A06)).A07(this.A00));
  }

  @Override
  public final void A8a(String token, Map<String, String> map) {
    if (TextUtils.isEmpty(token)) {
      return;
    }
    A05(new J1().A04(token).A00(this.A00.A05().A01()).A03(this.A00.A05().A02()).A05(map).A01(J6.A04).A02(J7.A0F).A07(this.A00));
  }

  @Override
  public final void A8b(String token, Map<String, String> map) {
    if (TextUtils.isEmpty(token)) {
      return;
    }
    A05(new J1().A04(token).A00(this.A00.A05().A01()).A03(this.A00.A05().A02()).A05(map).A01(J6.A05).A02(J7.A0L).A06(JE.A0A(token, JB.A0c)).A07(this.A00));
  }

  @Override
  public final void A8D(String token, Map<String, String> map) {
    if (TextUtils.isEmpty(token)) {
      return;
    }
    A05(new J1().A04(token).A00(this.A00.A05().A01()).A03(this.A00.A05().A02()).A05(map).A01(J6.A04).A02(J7.A07).A06(JE.A0A(token, JB.A0I)).A07(this.A00));
  }

  @Override
  public final void A8c(String token, Map<String, String> map) {
    if (TextUtils.isEmpty(token)) {
      return;
    }
    A05(new J1().A04(token).A00(this.A00.A05().A01()).A03(this.A00.A05().A02()).A05(map).A01(J6.A04).A02(J7.A0P).A06(JE.A0A(token, JB.A0e)).A07(this.A00));
  }

  @Override
  public final void A8d(String token, Map<String, String> map) {
    if (TextUtils.isEmpty(token)) {
      return;
    }
    A05(new J1().A04(token).A00(this.A00.A05().A01()).A03(this.A00.A05().A02()).A05(map).A01(J6.A04).A02(J7.A0O).A06(JE.A0A(token, JB.A0f)).A07(this.A00));
  }

  @Override
  public final void A8e(String token, Map<String, String> map) {
    A05(new J1().A04(token).A00(this.A00.A05().A01()).A03(this.A00.A05().A02()).A05(map).A01(J6.A05).A02(J7.A0Q).A07(this.A00));
  }

  @Override
  public final void A8g(String token, Map<String, String> map) {
    if (TextUtils.isEmpty(token)) {
      return;
    }
    A05(new J1().A04(token).A00(this.A00.A05().A01()).A03(this.A00.A05().A02()).A05(map).A01(J6.A05).A02(J7.A0R).A07(this.A00));
  }

  @Override
  public final void A8K(String token, Map<String, String> map) {
    if (TextUtils.isEmpty(token)) {
      return;
    }
    A05(new J1().A04(token).A00(this.A00.A05().A01()).A03(this.A00.A05().A02()).A05(map).A01(J6.A04).A02(J7.A0C).A07(this.A00));
  }

  @Override
  public final void A8M(String token, Map<String, String> map) {
    if (TextUtils.isEmpty(token)) {
      return;
    }
    A05(new J1().A04(token).A00(this.A00.A05().A01()).A03(this.A00.A05().A02()).A05(map).A01(J6.A05).A02(J7.A0D).A06(JE.A0A(token, JB.A0T)).A07(this.A00));
  }

  @Override
  public final void A8N(String token, Map<String, String> map) {
    if (TextUtils.isEmpty(token)) {
      return;
    }
    A05(new J1().A04(token).A00(this.A00.A05().A01()).A03(this.A00.A05().A02()).A05(map).A01(J6.A05).A02(J7.A0E).A07(this.A00));
  }

  @Override
  public final void A8Y(String token) {
    if (TextUtils.isEmpty(token)) {
      return;
    }
    // There is no map argument, so this event never gets the A05 builder step.
    A05(new J1().A04(token).A00(this.A00.A05().A01()).A03(this.A00.A05().A02()).A01(J6.A04).A02(J7.A0K).A06(JE.A0A(token, JB.A0Y)).A07(this.A00));
  }

  @Override
  public final void A8G(String token, Map<String, String> map) {
    if (TextUtils.isEmpty(token)) {
      return;
    }
    A05(new J1().A04(token).A00(this.A00.A05().A01()).A03(this.A00.A05().A02()).A05(map).A01(J6.A04).A02(J7.A0B).A07(this.A00));
  }

  // Decodes a slice of the encoded string table.
  public static String A02(int off, int num, int key) {
    byte[] bytes = Arrays.copyOfRange(A04, off, off + num);
    for (int i = 0; i < bytes.length; i++) {
      // Each byte is lowered by key plus 79 and truncated to a byte. If off + num runs past A04,
      // copyOfRange pads with zeros; if off itself is past the end, it throws.
      int shifted = (bytes[i] - key) - 79;
      bytes[i] = (byte) shifted;
    }
    return new String(bytes);
  }

}
