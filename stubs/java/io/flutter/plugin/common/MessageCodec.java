// Stand-in for Flutter's MessageCodec: marks how a platform view's creation arguments are decoded.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
