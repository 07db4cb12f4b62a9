// Stand-in for Flutter's BinaryMessenger: it keeps each channel's handler under the channel's
// name, and since the Dart side is not here, deliver plays it: a call sent on a channel reaches
// the handler registered there and its reply comes back through the given Result.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger
{
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    public void deliver(String channel, MethodCall call, MethodChannel.Result result) {
        // An unregistered channel throws NullPointerException here; the real messenger answers it
        // with an empty reply.
        handlers.get(channel).onMethodCall(call, result);
    }
}
