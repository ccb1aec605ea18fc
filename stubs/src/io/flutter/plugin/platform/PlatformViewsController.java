// Stand-in for the Flutter embedding (not served here): keeps the registered factories, and lets the Dart side
// create a view of a registered type, hosted in the activity's content, and dispose of it.
package io.flutter.plugin.platform;

import android.content.Context;
import android.view.ViewGroup;
import java.util.HashMap;
import java.util.Map;

public class PlatformViewsController {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final Map<Integer, PlatformView> views = new HashMap<>();
    private final PlatformViewRegistry registry = (type, factory) -> factories.putIfAbsent(type, factory) == null;
    private final Context context;
    private final ViewGroup host;

    public PlatformViewsController(Context context, ViewGroup host) {
        this.context = context;
        this.host = host;
    }

    public PlatformViewRegistry getRegistry() {
        return registry;
    }

    public PlatformView createForDart(String viewType, int viewId, Object params) {
        PlatformViewFactory factory = factories.get(viewType);
        if (factory == null) {
            throw new IllegalStateException("No view factory registered for " + viewType);
        }
        PlatformView view = factory.create(context, viewId, params);
        views.put(viewId, view);
        host.addView(view.getView());
        return view;
    }

    public void disposeForDart(int viewId) {
        PlatformView view = views.remove(viewId);
        if (view != null) {
            host.removeView(view.getView());
            view.dispose();
        }
    }
}
