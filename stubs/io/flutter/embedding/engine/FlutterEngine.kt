// Stand-in for Flutter's FlutterEngine: Flutter's engine can't be had here.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
    val dartExecutor = DartExecutor()
}
