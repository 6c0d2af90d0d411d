/*
 * Stand-in for the Flutter engine's FlutterActivity. The Flutter engine is a host that no
 * registry here serves: this plain Activity only creates a FlutterEngine stand-in in onCreate and
 * hands it to configureFlutterEngine, as the real activity does, so the app binds its channels.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Flutter's FlutterEngine is built with the activity's context; this one takes no
        // arguments.
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    /** Called once the engine exists; subclasses bind their channels here. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /** The engine created in onCreate; the Dart side's calls go through its messenger. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
