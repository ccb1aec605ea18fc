// Stand-in for the Flutter embedding (not served here): the codec type; messages already travel decoded.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
