/*
 * Stand-in for the Flutter engine's FlutterEngine (a host no registry here serves): it runs no
 * Dart code and only owns the DartExecutor stand-in whose messenger carries channel traffic.
 */
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
