/*
 * Base for Robolectric tests that launch MainActivity and then act as the Dart side on its
 * channels. Each test gets a fresh activity and messenger from startApp. call and listen send on
 * the messenger and then idle the main looper, so queued handler work and replies run. Reply
 * records whether, where and how a method call was answered, and Events collects everything an
 * event channel emits. await and onBinderThread cover work the app does off the main thread.
 */
package com.landedor.remotely.remotely;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as the app does and plays the Flutter side on its channels. */
abstract class AppHarness {
    /**
     * Channel names are this prefix plus a short name such as bluetooth or ir.
     */
    static final String PREFIX = "com.landedor.remotely/";

    ActivityController<MainActivity> controller;
    MainActivity activity;
    BinaryMessenger messenger;

    @Before
    public void startApp() {
        // setup() drives create, start, postCreate, resume and visible, so the engine and its
        // channel handlers exist before a test body runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /** Sends a call as Dart does and lets the main looper run. */
    Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        // The Reply is passed as the result handler, so success, error and notImplemented all land
        // on it.
        messenger.invokeMethod(PREFIX + channel, method, arguments, reply);
        // Only answers posted to the main looper arrive during this idle; work still running on
        // other threads needs await.
        idle();
        return reply;
    }

    Events listen(String channel) {
        Events events = new Events();
        // A false result fails the test at once and names the channel.
        if (!messenger.listen(PREFIX + channel, null, events)) {
            throw new AssertionError("nothing listens on " + channel);
        }
        // Idling delivers events sent as soon as listening starts, such as the initial HID state.
        idle();
        return events;
    }

    void idle() {
        // Runs the main-looper tasks that are already due; delayed tasks stay queued until a test
        // advances the clock with idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs a device callback on another thread, as Android's binder threads deliver them. */
    void onBinderThread(Runnable callback) {
        // A plain new thread has no Looper, so any answer the app gives directly on it records
        // onMainThread as false.
        Thread binder = new Thread(callback);
        binder.start();
        try {
            // Joining makes the callback finish before the test goes on; whatever it posted to the
            // main looper still waits for the next idle.
            binder.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the app's background executors and the main looper run until the condition holds. */
    void await(BooleanSupplier condition) {
        // The five-second limit is wall-clock time, not the looper clock that idleFor advances, so
        // it bounds real background threads.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            // Each round runs main-looper tasks that background threads posted since the previous
            // check.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 5 s");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Result handler that keeps the answer's value, or only the code of an error, or the
     * notImplemented flag.
     */
    static final class Reply implements MethodChannel.Result {
        boolean answered;
        boolean onMainThread;
        Object value;
        String errorCode;
        boolean notImplemented;

        @Override
        public void success(Object result) {
            answer();
            // The value is stored after answer(), so a second answer throws before it can
            // overwrite the first.
            value = result;
        }

        @Override
        public void error(String code, String message, Object details) {
            answer();
            errorCode = code;
        }

        @Override
        public void notImplemented() {
            answer();
            notImplemented = true;
        }

        /**
         * Fails the test on a second answer of any kind and records whether this one came on the
         * main looper's thread; a thread without a Looper gives null, which counts as off the main
         * thread.
         */
        private void answer() {
            if (answered) {
                throw new AssertionError("answered twice");
            }
            answered = true;
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> map() {
            // A non-map answer throws ClassCastException here; a null answer returns null.
            return (Map<String, Object>) value;
        }
    }

    /**
     * Records each event in arrival order, so tests can check both the latest state and the whole
     * sequence.
     */
    static final class Events implements EventChannel.EventSink {
        final List<Object> received = new ArrayList<>();

        @Override
        public void success(Object event) {
            received.add(event);
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> last() {
            // Throws IndexOutOfBoundsException when no event has arrived yet.
            return (Map<String, Object>) received.get(received.size() - 1);
        }
    }
}
