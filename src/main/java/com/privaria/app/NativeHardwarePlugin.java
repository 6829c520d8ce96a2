package com.privaria.app;

import android.net.Uri;
import android.util.Base64;
import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/** Android 原生插件：写入备份导出文件，以及打开/关闭屏幕常亮。 */
@CapacitorPlugin(name = "DkjNativeHardware")
public class NativeHardwarePlugin extends Plugin {
  @PluginMethod
  public void writeBackup(PluginCall call) {
    final String filename = call.getString("filename");
    final String base64 = call.getString("base64");
    // The name must be at most 120 characters, use only letters, digits, dot, underscore or
    // hyphen, and end in .dkjbak. No slash can get through, so "a/b.dkjbak" is rejected and the
    // file stays inside the export directory.
    if (filename == null
        || filename.length() > 120
        || !filename.matches("[a-zA-Z0-9._-]+\\.dkjbak")
        || base64 == null
        || base64.isEmpty()) {
      call.reject("备份文件名或内容无效");
      return;
    }

    File output = null;
    try {
      final File directory = new File(getContext().getCacheDir(), "backup-exports");
      if (!directory.isDirectory() && !directory.mkdirs()) {
        throw new IOException("无法创建备份临时目录");
      }
      // Remove exports older than one day.
      final File[] oldFiles = directory.listFiles();
      if (oldFiles != null) {
        final long cutoff = System.currentTimeMillis() - 24L * 60L * 60L * 1000L;
        for (File oldFile : oldFiles) {
          if (oldFile.isFile() && oldFile.lastModified() < cutoff) oldFile.delete();
        }
      }

      // A random UUID prefix keeps two exports with the same filename from overwriting each other.
      output = new File(directory, UUID.randomUUID() + "-" + filename);
      // Malformed base64 throws IllegalArgumentException, which the catch below turns into a
      // rejection.
      final byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
      try (FileOutputStream stream = new FileOutputStream(output)) {
        stream.write(bytes);
        // sync pushes the bytes to storage before the URI goes back to the caller.
        stream.getFD().sync();
      }
      final JSObject result = new JSObject();
      result.put("uri", Uri.fromFile(output).toString());
      call.resolve(result);
    } catch (IOException | IllegalArgumentException exception) {
      if (output != null) output.delete();
      call.reject("备份文件写入失败，请检查设备剩余空间", exception);
    }
  }

  @PluginMethod
  public void setKeepAwake(PluginCall call) {
    final Boolean enabled = call.getBoolean("enabled");
    if (enabled == null) {
      call.reject("缺少常亮设置");
      return;
    }

    // Window flags are changed on the UI thread, and the call resolves only after the flag has
    // been applied.
    getActivity().runOnUiThread(() -> {
      if (enabled) {
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      } else {
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
      call.resolve();
    });
  }
}
