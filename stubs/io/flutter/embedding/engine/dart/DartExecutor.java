/*
 * Stand-in for the Flutter engine's DartExecutor (a host no registry here serves): it executes
 * no Dart and only holds the BinaryMessenger stand-in that the Dart side's calls arrive through.
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }
}
