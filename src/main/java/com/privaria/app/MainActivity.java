package com.privaria.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** Starts Capacitor's bridge with the app's native plugins. */
public class MainActivity extends BridgeActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    registerPlugin(NativeHardwarePlugin.class);
    registerPlugin(AndroidUpdatesPlugin.class);
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void load() {
    super.load();
    // The bridge exists from here on; onCreateWindow needs multiple windows.
    bridge.getWebView().getSettings().setSupportMultipleWindows(true);
    bridge.getWebView().setWebChromeClient(new ExternalLinkWebChromeClient(bridge));
  }
}
