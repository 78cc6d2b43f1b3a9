// Stand-in for Flutter's FlutterActivity: Flutter's engine can't be had here.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

/** Creates the engine in [onCreate] and hands it to [configureFlutterEngine]. */
open class FlutterActivity : Activity() {
    /** The engine created in [onCreate]; null before it. */
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine().also { configureFlutterEngine(it) }
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
