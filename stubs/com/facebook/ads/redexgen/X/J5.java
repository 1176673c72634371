// Stand-in for an ad-SDK internal that b8 calls (an ad service is not rebuilt): only the members b8 uses.
package com.facebook.ads.redexgen.X;

import java.util.Map;

/** The ad-event logger's calls. */
public interface J5 {
  void ABy(String token);
  void A8T(String token, Map<String, String> map);
  void A89(String token, Map<String, String> map);
  void A8C(String token, Map<String, String> map);
  void A8S(String token, Map<String, String> map, String typeName, J6 category);
  void A8Q(String token, Map<String, String> map);
  void A8O(String token, Map<String, String> map);
  void A8E(String token, Map<String, String> map);
  void A8a(String token, Map<String, String> map);
  void A8b(String token, Map<String, String> map);
  void A8D(String token, Map<String, String> map);
  void A8c(String token, Map<String, String> map);
  void A8d(String token, Map<String, String> map);
  void A8e(String token, Map<String, String> map);
  void A8g(String token, Map<String, String> map);
  void A8K(String token, Map<String, String> map);
  void A8M(String token, Map<String, String> map);
  void A8N(String token, Map<String, String> map);
  void A8Y(String token);
  void A8G(String token, Map<String, String> map);
}
