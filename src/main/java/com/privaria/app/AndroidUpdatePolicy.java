package com.privaria.app;

import java.net.URI;

/** Update policy checks that can be verified without an Android runtime. */
final class AndroidUpdatePolicy {
  static final String MANIFEST_URL = "https://app.example/downloads/app/android/latest.json";

  /**
   * Manual checks always run; automatic checks run only when enabled and the dismissed build differs
   * from the current one.
   */
  static boolean shouldCheck(
      boolean manualCheck, boolean autoCheckEnabled, String dismissedBuild, String currentBuild) {
    // dismissedBuild must be non-null unless manualCheck is true, because short-circuiting skips
    // the equals call only for manual checks or when auto-check is off.
    return manualCheck || (autoCheckEnabled && !dismissedBuild.equals(currentBuild));
  }

  /** Accepts only plain HTTPS APK URLs on the release host under the Android download directory. */
  static boolean approvedApkUrl(String rawUrl) {
    try {
      final URI url = new URI(rawUrl);
      final int port = url.getPort();
      // A port of -1 means none was given, so both the default port and an explicit 443 pass.
      return "https".equals(url.getScheme())
          && "app.example".equals(url.getHost())
          && (port == -1 || port == 443)
          && url.getUserInfo() == null
          && url.getRawQuery() == null
          && url.getRawFragment() == null
          && url.getRawPath().matches("/downloads/app/android/[A-Za-z0-9][A-Za-z0-9._-]*\\.apk");
    } catch (Exception ignored) {
      return false;
    }
  }
}
