// Stand-in for the Flutter engine: it holds only the DartExecutor whose messenger carries the
// method channels; no Dart code runs.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * Needs no Context, unlike the real FlutterEngine's constructors.
 */
public class FlutterEngine
{
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
