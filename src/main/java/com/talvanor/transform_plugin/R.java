package com.talvanor.transform_plugin;

public final class R {

    private R() {
    }
}
