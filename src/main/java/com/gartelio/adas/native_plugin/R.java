package com.gartelio.adas.native_plugin;

public final class R {
    private R() {}

}
