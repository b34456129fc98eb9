/*
 * The start: Robolectric plays the device and builds MainActivity with the stand-ins in place, and
 * this plays the Dart side's first calls on the real channels and prints what comes back.
 */
package com.torvidex.flutter_hbb

import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = startApp()
        fun show(channel: String, method: String, arguments: Any? = null) {
            val reply = activity.dart.call(channel, method, arguments).await()
            println("$channel $method -> ${reply.errorCode ?: reply.value}")
        }
        show(DOCUMENT_CHANNEL, "document_workspace", mapOf("share" to false))
        show(DOCUMENT_CHANNEL, "document_require_log_folder", mapOf("checkOnly" to true))
        show("biz.mekavion.zhangzhuo/app_update", "check")
        activity.flutterEngine!!.platformViewsController.create(ACCOUNT_VIEW_TYPE, 0)
        show("$ACCOUNT_VIEW_TYPE/0", "open")
    }
}

fun main() {
    val result = JUnitCore().run(Start::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
