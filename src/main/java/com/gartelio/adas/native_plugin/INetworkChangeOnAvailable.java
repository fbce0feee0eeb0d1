/*
 * Callbacks that report when a Wi-Fi or cellular network becomes available.
 */
package com.gartelio.adas.native_plugin;

public interface INetworkChangeOnAvailable {
  public void onWifiAvailable();
  public void onCellularAvailable(int cellularType);

  void onCellularAvailable2(boolean success);
}
