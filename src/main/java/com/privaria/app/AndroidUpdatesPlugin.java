/*
 * Checks for and installs newer builds of the app for the web layer through Capacitor. check reads
 * the installed versionCode, lets AndroidUpdatePolicy decide whether to fetch the manifest, and
 * reports a build as available only when its build number is strictly greater and its URL passes
 * approvedApkUrl. install checks that URL again, streams the APK into a PackageInstaller session
 * and commits it with a broadcast PendingIntent. installationResult takes the resulting status
 * intent and either opens the system confirmation screen or forwards the status as an
 * installStatus event through the static instance that load stores, so statuses are dropped until
 * load has run.
 */
package com.privaria.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Scanner;

/** Android 原生插件：检查并安装应用更新。 */
@CapacitorPlugin(name = "DkjAndroidUpdates")
public class AndroidUpdatesPlugin extends Plugin {
  // The loaded plugin, through which installationResult reaches the web app.
  private static AndroidUpdatesPlugin loaded;

  @Override
  public void load() {
    loaded = this;
  }

  @PluginMethod
  public void check(PluginCall call) {
    try {
      // Kept as a string for the policy and the response, then parsed with Long.parseLong so
      // builds compare as numbers: "10" beats "9".
      final String currentBuild = String.valueOf(
          getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode);
      // The web app keeps autoCheck and dismissedBuild; dismissedBuild mustn't be null.
      if (!AndroidUpdatePolicy.shouldCheck(call.getBoolean("manual", false), call.getBoolean("autoCheck", true),
          call.getString("dismissedBuild", ""), currentBuild)) {
        call.resolve(new JSObject().put("checked", false));
        return;
      }
      // latest.json: {"build": "<versionCode>", "version": "<name>", "url": "<APK URL>"}
      final JSObject result;
      // The "\A" delimiter makes next() return the whole stream as one token; an empty body throws
      // and is rejected below.
      try (Scanner scanner = new Scanner(new URL(AndroidUpdatePolicy.MANIFEST_URL).openStream(), "UTF-8")) {
        result = new JSObject(scanner.useDelimiter("\\A").next());
      }
      result.put("checked", true);
      result.put("currentBuild", currentBuild);
      // Both halves must hold: manifest build "2" against current "1" is available only with an
      // approved URL; a missing or non-numeric build throws NumberFormatException.
      result.put("available", Long.parseLong(result.getString("build")) > Long.parseLong(currentBuild)
          && AndroidUpdatePolicy.approvedApkUrl(result.getString("url")));
      call.resolve(result);
    } catch (Exception exception) {
      // Also catches a missing package, network and JSON errors, so every failure rejects the
      // call.
      call.reject("检查更新失败，请稍后重试", exception);
    }
  }

  @PluginMethod
  public void install(PluginCall call) {
    final String url = call.getString("url");
    // The URL comes from the web app, so it is checked again here rather than trusting check's
    // answer.
    if (!AndroidUpdatePolicy.approvedApkUrl(url)) {
      call.reject("更新地址无效");
      return;
    }

    final PackageInstaller installer = getContext().getPackageManager().getPackageInstaller();
    // -1 marks that no session exists yet, so the catch only abandons a session that was really
    // created.
    int sessionId = -1;
    try {
      sessionId = installer.createSession(
          new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
      try (PackageInstaller.Session session = installer.openSession(sessionId)) {
        try (InputStream input = new URL(url).openStream();
            OutputStream output = session.openWrite("update.apk", 0, -1)) {
          final byte[] buffer = new byte[65536];
          for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
          // Flushes the written bytes to the session before commit reads them.
          session.fsync(output);
        }
        // The installer adds its status to this mutable intent for AndroidUpdateInstallReceiver.
        final Intent intent = new Intent(getContext(), AndroidUpdateInstallReceiver.class);
        // The session id as request code gives each session its own PendingIntent;
        // FLAG_UPDATE_CURRENT replaces any earlier extras for the same code.
        session.commit(PendingIntent.getBroadcast(getContext(), sessionId, intent,
            PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
      }
      // Resolving means only that the commit was handed over; the outcome arrives later as an
      // installStatus event.
      call.resolve();
    } catch (IOException | RuntimeException exception) {
      // Discards the partly written session after a download or write failure.
      if (sessionId != -1) installer.abandonSession(sessionId);
      call.reject("更新下载失败，请稍后重试", exception);
    }
  }

  static void installationResult(Context context, Intent intent) {
    // An intent without a status is treated as a failure.
    final int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      // The system's confirmation screen.
      final Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
      confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(confirmation);
    } else if (loaded != null) {
      final JSObject data = new JSObject();
      data.put("status", status);
      data.put("message", intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
      // Listeners registered from the web app under "installStatus" receive the status code and
      // message.
      loaded.notifyListeners("installStatus", data);
    }
  }
}
