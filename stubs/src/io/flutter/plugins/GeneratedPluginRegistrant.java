// Stand-in for the Flutter embedding (not served here): the registrant the Flutter tool generates for an app
// that uses no plugins.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
