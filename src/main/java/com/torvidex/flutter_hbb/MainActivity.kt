/*
 * Connects the Flutter engine to the platform code. Calls on the documents method channel go to a
 * DocumentPicker, and any call it does not claim is answered notImplemented. The app-update
 * handler is bound to the same messenger, and a factory is registered for the account view type.
 * The picker is also kept in a field so that activity results reach it and onDestroy closes it.
 */
package com.torvidex.flutter_hbb

import android.content.Intent
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

const val DOCUMENT_CHANNEL = "biz.mekavion.zhangzhuo/documents"

const val ACCOUNT_VIEW_TYPE = "biz.mekavion.zhangzhuo/account_view"

class MainActivity : FlutterActivity() {
    /**
     * This stays null until configureFlutterEngine runs, so the callbacks below reach it only
     * through safe calls.
     */
    private var picker: DocumentPicker? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        val picker = DocumentPicker(this).also { this.picker = it }
        // handle returns false for a method it does not know, which turns into notImplemented for
        // Dart.
        MethodChannel(messenger, DOCUMENT_CHANNEL).setMethodCallHandler { call, result ->
            if (!picker.handle(call, result)) result.notImplemented()
        }
        ZhangZhuoAppUpdate(this).bind(messenger)
        flutterEngine.platformViewsController.registry.registerViewFactory(
            ACCOUNT_VIEW_TYPE,
            ZhangZhuoAccountViewFactory(messenger),
        )
    }

    @Deprecated("Pickers are started with startActivityForResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A null picker gives null, which is not true, so results the picker did not claim and
        // results arriving before the engine is configured both go to the superclass.
        if (picker?.onResult(requestCode, resultCode, data) != true) {
            @Suppress("DEPRECATION")
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroy() {
        picker?.close()
        super.onDestroy()
    }
}
