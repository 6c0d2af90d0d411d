/*
 * Stand-in for the Flutter engine's MethodCall (a host no registry here serves): a method name
 * and its arguments, as decoded from the Dart side.
 */
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * The argument under key: null without arguments or without that key. Arguments that are
     * not a map throw ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) {
            return null;
        }
        // Flutter's MethodCall also reads JSONObject arguments; here any non-map throws.
        return (T) ((Map<?, ?>) arguments).get(key);
    }
}
