/*
 * Exercises both native plugins and the external-link popup handling under Robolectric by posting
 * the same JSON messages the web app sends to Capacitor's androidBridge. Each test builds
 * MainActivity and starts ReleaseHost over a fresh temporary folder, so HTTPS requests for
 * app.example are answered from files the test writes. send posts a call and returns its callback
 * id; answer then runs the main looper until the bridge's last evaluated JavaScript mentions that
 * id and parses its argument, and call combines the two. popup fakes a window.open through the
 * chrome client's onCreateWindow.
 */
package com.privaria.app;

import static android.content.pm.PackageInstaller.*;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.*;
import android.webkit.WebView;
import com.getcapacitor.MessageHandler;
import java.io.File;
import java.net.URI;
import java.nio.file.*;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import stubs.ReleaseHost;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  /**
   * Resolves to the served downloads/app/android folder, so writing app-2.apk there makes this URL
   * downloadable.
   */
  private static final String APK = "https://app.example/downloads/app/android/app-2.apk";
  private MainActivity activity;
  private WebView webView;
  private Path served;
  private com.sun.net.httpserver.HttpsServer host;

  @Before
  public void start() throws Exception {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    webView = activity.getBridge().getWebView();
    served = Files.createTempDirectory("app.example");
    host = ReleaseHost.serve(served);
    // The host already serves the temporary root; served now points at its downloads/app/android
    // subfolder, where tests put their files.
    served = Files.createDirectories(served.resolve("downloads/app/android"));
  }

  @After
  public void stop() {
    // Stopping at once frees port 443 for the next test's host.
    host.stop(0);
  }

  private String send(String plugin, String method, String options) {
    // A fresh nanoTime id keeps answer from matching the reply to an earlier call.
    final String id = "call" + System.nanoTime();
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(("{'callbackId':'"
        + id + "','pluginId':'" + plugin + "','methodName':'" + method + "','options':" + options + "}")
        .replace('\'', '"'));
    return id;
  }

  /**
   * Runs one main-looper task per pass, or sleeps 10 ms when the looper is idle so background
   * threads can finish; after 2000 passes, at least 20 seconds of sleeping, it fails with the id.
   * The payload is whatever lies between the first '(' and the final character, so "cb({...})"
   * yields "{...}".
   */
  private JSONObject answer(String id) throws Exception {
    for (int i = 0; i < 2000; i++) {
      final ShadowLooper looper = shadowOf(Looper.getMainLooper());
      if (looper.isIdle()) Thread.sleep(10); else looper.runOneTask();
      final String js = shadowOf(webView).getLastEvaluatedJavascript();
      if (js != null && js.contains(id)) return new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1));
    }
    throw new AssertionError(id);
  }

  private JSONObject call(String plugin, String method, String options) throws Exception {
    return answer(send(plugin, method, options));
  }

  private WebView popup(boolean userGesture) {
    // The transport rides in message.obj; when onCreateWindow returns true the client has placed
    // the new WebView in it, otherwise null is returned.
    final Message message = Message.obtain(new Handler(Looper.getMainLooper()));
    message.obj = webView.new WebViewTransport();
    return shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, userGesture, message)
        ? ((WebView.WebViewTransport) message.obj).getWebView() : null;
  }

  private boolean available(String url) throws Exception {
    // Build "2" must be newer than the test app's build, so with this manifest the available flag
    // turns on the URL alone.
    Files.writeString(served.resolve("latest.json"), "{\"build\":\"2\",\"url\":\"" + url + "\"}");
    return call("DkjAndroidUpdates", "check", "{'manual':true}").getJSONObject("data").getBoolean("available");
  }

  @Test
  public void startRegistersPluginsAndExternalLinks() {
    assertNotNull(activity.getBridge().getPlugin("DkjNativeHardware"));
    assertNotNull(activity.getBridge().getPlugin("DkjAndroidUpdates"));
    assertTrue(shadowOf(webView).getWebChromeClient() instanceof ExternalLinkWebChromeClient);
  }

  @Test
  public void writeBackupWritesDecodedBytesAndPrunesDayOldExports() throws Exception {
    // Backdated 25 hours, past the one-day age, so a writeBackup call must delete it.
    final File old = new File(activity.getCacheDir(), "backup-exports/old.dkjbak");
    old.getParentFile().mkdirs();
    old.createNewFile();
    old.setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000);
    final String options = "{'filename':'a.dkjbak','base64':'aGVsbG8='}";
    final String uri = call("DkjNativeHardware", "writeBackup", options).getJSONObject("data").getString("uri");
    // The same filename twice must give two distinct URIs.
    assertNotEquals(uri, call("DkjNativeHardware", "writeBackup", options).getJSONObject("data").get("uri"));
    assertEquals("hello", Files.readString(Path.of(URI.create(uri))));
    assertFalse(old.exists());
    // A "../" filename and an invalid base64 payload must both be rejected.
    assertFalse(call("DkjNativeHardware", "writeBackup", options.replace("a.", "../a.")).getBoolean("success"));
    assertFalse(call("DkjNativeHardware", "writeBackup", options.replace("aGVsbG8=", "A")).getBoolean("success"));
  }

  @Test
  public void setKeepAwakeSetsAndClearsTheFlag() throws Exception {
    call("DkjNativeHardware", "setKeepAwake", "{'enabled':true}");
    assertEquals(FLAG_KEEP_SCREEN_ON, activity.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON);
    call("DkjNativeHardware", "setKeepAwake", "{'enabled':false}");
    assertEquals(0, activity.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON);
    // Omitting enabled must reject the call.
    assertFalse(call("DkjNativeHardware", "setKeepAwake", "{}").getBoolean("success"));
  }

  @Test
  public void popupsOpenTheirFirstHttpsUrlInTheBrowser() {
    // A popup without a user gesture gets no window.
    assertNull(popup(false));
    WebView window = popup(true);
    // Loading about:blank opens nothing; the first https URL goes to the browser as a browsable
    // ACTION_VIEW intent.
    shadowOf(window).getWebViewClient().onPageStarted(window, "about:blank", null);
    shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, "https://example.org/");
    final Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
    assertEquals("https://example.org/", intent.getDataString());
    window = popup(true);
    // A plain http URL is refused with a toast and starts no activity.
    shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, "http://example.org/");
    assertEquals("无法打开此链接", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(activity).getNextStartedActivity());
    window = popup(true);
    // A popup that never navigates must be destroyed within ten simulated seconds.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    assertTrue(shadowOf(window).wasDestroyCalled());
  }

  @Test
  public void checkReportsNewerApprovedBuildsOnly() throws Exception {
    // Nothing is served yet: an automatic check of the dismissed current build mustn't fetch it.
    assertFalse(call("DkjAndroidUpdates", "check", "{'dismissedBuild':'1'}").getJSONObject("data").getBoolean("checked"));
    // No latest.json exists yet, so the host answers 404, openStream throws and the manual check
    // is rejected.
    assertFalse(call("DkjAndroidUpdates", "check", "{'manual':true}").getBoolean("success"));
    assertTrue(available(APK));
    // Changing only the scheme to http makes the same build unavailable.
    assertFalse(available(APK.replace("https", "http")));
  }

  @Test
  public void installCommitsApprovedDownloadsAndPassesOnTheirStatus() throws Exception {
    // This URL lies outside downloads/app/android, so install rejects it before downloading
    // anything.
    assertFalse(call("DkjAndroidUpdates", "install", "{'url':'https://app.example/a.apk'}").getBoolean("success"));
    Files.write(served.resolve("app-2.apk"), new byte[] {1, 2, 3});
    // The listener's callback id is reused later, because events for this listener are delivered
    // under the same id.
    final String listener = send("DkjAndroidUpdates", "addListener", "{'eventName':'installStatus'}");
    assertTrue(call("DkjAndroidUpdates", "install", "{'url':'" + APK + "'}").getBoolean("success"));
    // Robolectric finishes a committed session at once; its status reaches the web app.
    assertTrue(answer(listener).getJSONObject("data").has("status"));
    // Fakes an installer broadcast that needs user confirmation; installationResult must start the
    // nested intent.
    activity.sendBroadcast(new Intent(activity, AndroidUpdateInstallReceiver.class)
        .putExtra(EXTRA_STATUS, STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, new Intent("confirm")));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("confirm", shadowOf(activity).getNextStartedActivity().getAction());
  }

  @Test
  public void policyApprovesOnlyReleaseApks() {
    final String path = "/downloads/app/android/a.apk";
    for (String url : new String[] {"https://app.example:443" + path, "https://x.example" + path,
        "https://app.example:8443" + path, "https://u@app.example" + path, APK + "?a", "https://app.example/a.apk"}) {
      // Only the explicit :443 URL passes; the others vary the host, port, user info, query or
      // path, and the URL doubles as the failure message.
      assertEquals(url, url.contains(":443/"), AndroidUpdatePolicy.approvedApkUrl(url));
    }
  }
}
