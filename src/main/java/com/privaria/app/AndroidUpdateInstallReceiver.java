/*
 * Forwards every broadcast it receives, with its context and intent, unchanged to
 * AndroidUpdatesPlugin.installationResult.
 */
package com.privaria.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AndroidUpdateInstallReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    AndroidUpdatesPlugin.installationResult(context, intent);
  }
}
