// Stand-in for the Flutter embedding (not served here): the host application class. It adds nothing to Application.
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
