// Stand-in for Flutter's BinaryMessenger (the engine is not served): an in-process messenger.
// Channels register their handlers under their names; FlutterEngine plays the Dart side.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    /** A call from Java to Dart. */
    void invokeMethod(String channel, String method, Object arguments);
}
