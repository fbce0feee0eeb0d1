package com.talvanor.transform;

public final class R {
    private R() {
    }
}
