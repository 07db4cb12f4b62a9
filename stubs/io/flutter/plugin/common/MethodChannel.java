// Stand-in for Flutter's MethodChannel: a named channel on a messenger, whose handler answers
// the Dart side's calls through a Result.
package io.flutter.plugin.common;

public class MethodChannel
{
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /**
     * Lacks error(), which the real Result also declares.
     */
    public interface Result {
        void success(Object result);

        void notImplemented();
    }

    private final BinaryMessenger messenger;
    private final String name;

    /**
     * Takes no codec; the real one defaults to StandardMethodCodec.
     */
    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }
}
