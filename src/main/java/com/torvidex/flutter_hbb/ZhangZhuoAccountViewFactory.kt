/*
 * Builds one ZhangZhuoAccountView for each Flutter platform view request and passes the shared
 * messenger and view id; the creation args are ignored.
 */
package com.torvidex.flutter_hbb

import android.content.Context

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class ZhangZhuoAccountViewFactory(
    private val messenger: BinaryMessenger,
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(
        context: Context,
        viewId: Int,
        args: Any?,
    ): PlatformView = ZhangZhuoAccountView(context, messenger, viewId)
}
