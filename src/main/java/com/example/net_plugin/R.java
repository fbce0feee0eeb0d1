package com.example.net_plugin;

public final class R {
  private R() {}
}
