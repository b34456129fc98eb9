/*
 * Stand-in for the Flutter engine, which no registry serves: the Dart side in this process and
 * the platform-view registry, as MainActivity uses them.
 */
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.platform.PlatformViewsController

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val platformViewsController = PlatformViewsController(context)
}
