/*
 * Stand-in for the Flutter engine's EventChannel (a host no registry here serves): a named
 * stream whose handler the BinaryMessenger stand-in calls when Dart listens or cancels.
 */
package io.flutter.plugin.common;

public class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setStreamHandler(name, handler);
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /** Where the platform side sends the stream's events. */
    public interface EventSink {
        /**
         * success is the only method here; Flutter's EventSink also has error and endOfStream.
         */
        void success(Object event);
    }
}
