/*
 * Starts the Capacitor bridge activity, registering the attendance plugin before super.onCreate
 * builds the bridge.
 */
package com.dallevik.hris.employee;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(AttendanceDevicePlugin.class);
    super.onCreate(savedInstanceState);
  }
}
