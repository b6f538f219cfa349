// Stand-in for Flutter's engine: no registry here serves Flutter. This plain activity sets up an engine in
// onCreate and hands it to configureFlutterEngine, as Flutter does; nothing draws a Flutter screen.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

/**
 * Extends plain Activity, unlike Flutter's class, which extends FragmentActivity.
 */
open class FlutterFragmentActivity : Activity() {
    /** This activity's engine; the caller that plays the Dart side reaches the channels through it. */
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine().also { configureFlutterEngine(it) }
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
