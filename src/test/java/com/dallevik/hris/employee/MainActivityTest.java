package com.dallevik.hris.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /** Launches MainActivity as Android does, on a phone whose system WebView is recent enough. */
  static MainActivity start() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "140.0.0.0";
    // The shadow reports this package as the installed system WebView, so any WebView version
    // check in the activity sees 140.
    ShadowWebView.setCurrentWebViewPackage(webView);
    return Robolectric.setupActivity(MainActivity.class);
  }

  @Test
  public void startsTheBridgeWithTheAttendanceDevicePlugin() {
    MainActivity activity = start();
    assertNotNull(activity.getBridge().getPlugin("AttendanceDevice"));
    // The bridge serves the bundled web app from this origin.
    assertEquals("https://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
  }
}
