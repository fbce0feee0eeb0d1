// Stand-in for Flutter's JSONMessageCodec: creation arguments arrive as org.json values.
package io.flutter.plugin.common;

public final class JSONMessageCodec implements MessageCodec<Object> {
    public static final JSONMessageCodec INSTANCE = new JSONMessageCodec();

    private JSONMessageCodec() {
    }
}
