/*
 * Stand-in for the Flutter engine's BinaryMessenger (a host no registry here serves). Instead of
 * encoded messages it routes calls by channel name: the app's channels register their handlers
 * here, and the Dart side's part (a test or the example) sends method calls and listens on event
 * channels through invokeMethod, listen and cancel, as the engine does for Dart code.
 */
package io.flutter.plugin.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        methodHandlers.put(channel, handler);
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    /**
     * Sends a method call on a channel. A channel with no handler answers notImplemented, as
     * Dart sees a missing plugin; a handler that throws answers an error with code "error".
     */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        } catch (RuntimeException e) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            result.error("error", e.getMessage(), trace.toString());
        }
    }

    /** Starts listening on an event channel; false when nothing handles the channel. */
    public boolean listen(String channel, Object arguments, EventChannel.EventSink events) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            return false;
        }
        // Calls onListen even when the channel already streams, whereas Flutter's EventChannel
        // first calls onCancel(null) for the earlier listener.
        handler.onListen(arguments, events);
        return true;
    }

    /** Stops listening on an event channel; false when nothing handles the channel. */
    public boolean cancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            return false;
        }
        // Calls onCancel even when nothing listens, whereas Flutter's EventChannel then skips the
        // handler and answers an error.
        handler.onCancel(arguments);
        return true;
    }
}
