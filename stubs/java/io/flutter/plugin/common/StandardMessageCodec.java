// Stand-in for Flutter's StandardMessageCodec: creation arguments arrive as Map and List values.
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
