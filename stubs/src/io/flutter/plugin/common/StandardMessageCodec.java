// Stand-in for the Flutter embedding (not served here): the standard codec, whose decoded types
// (Integer, Long, Double, Boolean, String, List, Map) are what the messenger carries.
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
