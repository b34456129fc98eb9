/*
 * Stand-in for the Flutter embedding's platform views, which no registry serves: only what this
 * app calls. PlatformViewsController.create plays Dart asking for a view of a registered type.
 */
package io.flutter.plugin.platform

import android.content.Context
import android.view.View
import io.flutter.plugin.common.StandardMessageCodec

interface PlatformView {
    fun getView(): View?

    fun dispose()
}

abstract class PlatformViewFactory(val createArgsCodec: StandardMessageCodec?) {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}

interface PlatformViewRegistry {
    /** False when the type already has a factory. */
    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean
}

class PlatformViewsController(private val context: Context) {
    private val factories = HashMap<String, PlatformViewFactory>()

    val registry = object : PlatformViewRegistry {
        override fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory) =
            factories.putIfAbsent(viewTypeId, factory) == null
    }

    fun create(viewTypeId: String, viewId: Int, args: Any? = null): PlatformView =
        requireNotNull(factories[viewTypeId]) { "No factory for $viewTypeId" }
            .create(context, viewId, args)
}
