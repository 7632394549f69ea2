/*
 * Accepts a URL only if it is https, has no user info, uses the default port or 443, and names one
 * of two fixed hosts.
 */
package com.mimetro.app;

import java.net.URI;

final class TrustedUrls {
  static boolean isTrusted(String rawUrl) {
    try {
      URI uri = new URI(rawUrl);
      String host = uri.getHost();
      return "https".equalsIgnoreCase(uri.getScheme())
          && uri.getUserInfo() == null
          && (uri.getPort() == -1 || uri.getPort() == 443)
          && ("studyapp.example".equalsIgnoreCase(host)
              || "www.studyapp.example".equalsIgnoreCase(host));
    } catch (Exception ignored) {
      // Malformed or null input makes the URI constructor throw, so it is rejected.
      return false;
    }
  }
}
