// Stand-in for the Flutter embedding (not served here): the messenger between the app and Dart. Messages are
// handed over as the objects StandardMessageCodec would decode, not as bytes. A caller plays the Dart side with
// sendFromDart (a message to the app's handler on a channel) and setDartMessageHandler (what the app sends).
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> appHandlers = new HashMap<>();
    private final Map<String, BinaryMessageHandler> dartHandlers = new HashMap<>();

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        appHandlers.put(channel, handler);
    }

    /** Sends from the app to Dart; without a Dart handler on the channel, the message is dropped. */
    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        deliver(dartHandlers.get(channel), message, callback);
    }

    public void setDartMessageHandler(String channel, BinaryMessageHandler handler) {
        dartHandlers.put(channel, handler);
    }

    /** Sends from Dart to the app; without an app handler on the channel, the reply is null. */
    public void sendFromDart(String channel, Object message, BinaryReply callback) {
        deliver(appHandlers.get(channel), message, callback);
    }

    private static void deliver(BinaryMessageHandler handler, Object message, BinaryReply callback) {
        BinaryReply reply = callback != null ? callback : r -> { };
        if (handler == null) {
            reply.reply(null);
        } else {
            handler.onMessage(message, reply);
        }
    }
}
