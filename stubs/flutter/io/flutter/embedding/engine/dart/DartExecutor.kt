/*
 * Stand-in for the Flutter engine's Dart side, which no registry serves: it keeps the host's
 * channel handlers, records what the host sends to Dart, and lets a test or the start call a
 * channel as Dart would and read the answer.
 */
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class DartExecutor : BinaryMessenger {
    private val handlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()

    /** What the host sent to Dart, as channel name and call, oldest first. */
    val sentToDart: MutableList<Pair<String, MethodCall>> = CopyOnWriteArrayList()

    val binaryMessenger: BinaryMessenger get() = this

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun send(channel: String, call: MethodCall) {
        sentToDart += channel to call
    }

    /** Calls [method] on [channel] as Dart does; the answer may arrive in the reply later. */
    fun call(channel: String, method: String, arguments: Any? = null): DartReply =
        DartReply().also { reply ->
            handlers[channel]?.onMethodCall(MethodCall(method, arguments), reply)
                ?: reply.notImplemented()
        }
}

/** What Dart receives for one call; a second answer throws, as in Flutter. */
class DartReply : MethodChannel.Result {
    @Volatile
    var answered = false
        private set
    var value: Any? = null
        private set
    var errorCode: String? = null
        private set
    var errorMessage: String? = null
        private set
    var notImplemented = false
        private set

    override fun success(result: Any?) = answer { value = result }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = answer {
        this.errorCode = errorCode
        this.errorMessage = errorMessage
    }

    override fun notImplemented() = answer { notImplemented = true }

    private fun answer(record: () -> Unit) {
        check(!answered) { "Reply already submitted" }
        record()
        answered = true
    }
}
