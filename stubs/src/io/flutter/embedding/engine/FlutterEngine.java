// Stand-in for the Flutter embedding (not served here): the engine with its Dart executor and platform views.
package io.flutter.embedding.engine;

import android.content.Context;
import android.view.ViewGroup;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.platform.PlatformViewsController;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewsController platformViewsController;

    public FlutterEngine(Context context, ViewGroup host) {
        platformViewsController = new PlatformViewsController(context, host);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PlatformViewsController getPlatformViewsController() {
        return platformViewsController;
    }
}
