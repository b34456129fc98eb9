package com.torvidex.flutter_hbb

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.DocumentsContract
import io.flutter.embedding.engine.dart.DartReply
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.ExternalStorageProvider

const val READ_WRITE = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION

/** Starts the app as a device does, with the external-storage documents provider in place. */
fun startApp(): MainActivity {
    ExternalStorageProvider.install()
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

val MainActivity.dart get() = flutterEngine!!.dartExecutor

val MainActivity.storage get() = (application as MainApplication).documentStorage

/** Waits for [done] while running the UI thread's queue, as a device's looper does. */
fun <T : Any> awaitOnUi(what: String, done: () -> T?): T {
    val deadline = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        done()?.let { return it }
        check(System.currentTimeMillis() < deadline) { "No $what" }
        Thread.sleep(5)
    }
}

fun DartReply.await(): DartReply = awaitOnUi("answer") { takeIf { answered } }

/** A folder on the external volume, such as "Documents/Work", made if missing. */
fun volume(path: String) = File(Environment.getExternalStorageDirectory(), path).apply { mkdirs() }

/** The tree URI that a picker answers for a folder on the external volume. */
fun tree(path: String): Uri {
    volume(path)
    return DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:$path")
}

/** Answers the picker that the activity opened last with [tree], or cancels it; returns its intent. */
fun MainActivity.answerPicker(tree: Uri?, flags: Int = READ_WRITE): Intent {
    val started = awaitOnUi("picker") { shadowOf(this).nextStartedActivityForResult }
    val data = tree?.let { Intent().setData(it).addFlags(flags) }
    shadowOf(this).receiveResult(
        started.intent,
        if (tree == null) Activity.RESULT_CANCELED else Activity.RESULT_OK,
        data,
    )
    return started.intent
}
