/*
 * Sends new-window requests from the app's web view to an external browser app. onCreateWindow
 * hands the web view a hidden popup WebView that is never attached, and that popup's client
 * catches its first real navigation. HTTPS URLs with a host open as a browsable VIEW intent, and
 * any other URL shows a toast. A one-element flag shared by the client and a ten-second timeout
 * lets only the first of them act, so the popup is destroyed once.
 */
package com.privaria.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

/** 将用户手势触发的新窗口请求交给系统浏览器打开（仅限 HTTPS 链接）。 */
public class ExternalLinkWebChromeClient extends BridgeWebChromeClient {
  private final Bridge bridge;

  public ExternalLinkWebChromeClient(Bridge bridge) {
    super(bridge);
    this.bridge = bridge;
  }

  @Override
  public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
    // Popups not started by a user gesture, and messages that carry no WebViewTransport, are
    // refused by returning false, so no window is created.
    if (!isUserGesture || !(resultMsg.obj instanceof WebView.WebViewTransport transport)) {
      return false;
    }

    final WebView popupWebView = new WebView(view.getContext());
    final boolean[] handled = { false };
    popupWebView.setWebViewClient(
        new WebViewClient() {
          private void open(Uri uri) {
            // about: URLs, such as a blank start page, are skipped so that the first real target
            // is the one handled, and every later call returns at once after the flag is set.
            if (handled[0] || "about".equals(uri.getScheme())) return;
            handled[0] = true;
            try {
              if ("https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                bridge.getActivity().startActivity(intent);
              } else {
                Toast.makeText(view.getContext(), "无法打开此链接", Toast.LENGTH_LONG).show();
              }
            } catch (ActivityNotFoundException exception) {
              Toast.makeText(view.getContext(), "未找到浏览器，请先安装浏览器后重试", Toast.LENGTH_LONG).show();
            } finally {
              // This runs on every path, including the toast and missing-browser paths, so the
              // popup is released as soon as any navigation has been seen.
              view.post(popupWebView::destroy);
            }
          }

          @Override
          public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            open(request.getUrl());
            // Returning true stops the popup itself from loading the URL, because the link is only
            // handed on.
            return true;
          }

          @Override
          public boolean shouldOverrideUrlLoading(WebView view, String url) {
            open(Uri.parse(url));
            return true;
          }

          @Override
          public void onPageStarted(WebView view, String url, Bitmap favicon) {
            open(Uri.parse(url));
          }
        });
    transport.setWebView(popupWebView);
    resultMsg.sendToTarget();
    // Discard the popup if it never navigated anywhere. It is never attached, so it runs no posts:
    // they go through the parent view.
    view.postDelayed(
        () -> {
          if (!handled[0]) {
            handled[0] = true;
            popupWebView.destroy();
          }
        },
        10_000);
    return true;
  }
}
