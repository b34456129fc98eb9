/*
 * Bridges Flutter method-channel calls to Android's folder-tree picker and hands the chosen folder
 * to the application's document storage. handle dispatches each call. pick and requireLogFolder
 * launch the system picker and park the channel result in pending or pendingLogFolder. onResult
 * later matches the request code, clears that slot and answers. Only one picker may be open at a
 * time, because both slots are checked before either is filled. Storage work runs on a background
 * thread through run, every reply is posted back to the UI thread, and close answers any parked
 * result with an error so no call is left waiting.
 */
package com.torvidex.flutter_hbb

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.provider.DocumentsContract
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlin.concurrent.thread

class DocumentPicker(private val activity: Activity) {
    companion object {
        private const val REQUEST_DOCUMENT = 4251
        private const val REQUEST_LOG_FOLDER = 4252
        private const val REQUEST_EXPORT_LOGS = 4253
    }

    private val storage = (activity.application as MainApplication).documentStorage
    /**
     * Result of an open folder or export picker, paired with whether the chosen folder should
     * become the shared default; null when none is open.
     */
    private var pending: Pair<MethodChannel.Result, Boolean>? = null
    /**
     * Result waiting on the log-folder check or picker; requireLogFolder compares it by identity
     * to drop stale replies.
     */
    private var pendingLogFolder: MethodChannel.Result? = null

    /**
     * Returns false for unknown or null method names so the caller can route the call elsewhere;
     * true means this class has taken over answering result.
     */
    fun handle(call: MethodCall, result: MethodChannel.Result): Boolean {
        when (call.method ?: return false) {
            "document_folder" -> pick(result, call.argument<Boolean>("share") == true)
            "document_workspace" -> if (call.argument<Boolean>("share") == true)
                // Sharing the workspace clears the remembered default, so it goes through storage
                // off the UI thread; otherwise the app-specific directory path is returned at
                // once, falling back to internal files when external storage is unavailable.
                run(result, storage::shareWorkspace)
            else
                result.success((activity.getExternalFilesDir(null) ?: activity.filesDir).path)
            "document_require_log_folder" -> requireLogFolder(
                result,
                call.argument<Boolean>("checkOnly") == true,
            )
            "document_export_logs" -> pick(result, false, REQUEST_EXPORT_LOGS)
            else -> return false
        }
        return true
    }

    private fun pick(result: MethodChannel.Result, share: Boolean, requestCode: Int = REQUEST_DOCUMENT) {
        if (pending != null || pendingLogFolder != null) {
            return result.error(
                "picker_in_progress",
                "Another document picker is already open",
                null,
            )
        }
        try {
            val intent = treePickerIntent("primary:Documents")
            // Set before launching so onResult can find it; the catch clears it again if the
            // launch throws.
            pending = result to share
            @Suppress("DEPRECATION")
            activity.startActivityForResult(intent, requestCode)
        } catch (e: Exception) {
            pending = null
            result.error("picker_unavailable", e.message, null)
        }
    }

    /**
     * Returns true for any of the three request codes, even when no result is waiting, so the
     * activity treats them as consumed.
     */
    fun onResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode == REQUEST_LOG_FOLDER) {
            val result = pendingLogFolder ?: return true
            pendingLogFolder = null
            // A cancelled log-folder pick answers false rather than an error.
            if (resultCode != Activity.RESULT_OK || data?.data == null) {
                result.success(false)
                return true
            }
            run(result) {
                storage.logs.select(requireNotNull(data.data), data.flags)
                true
            }
            return true
        }
        if (requestCode != REQUEST_DOCUMENT && requestCode != REQUEST_EXPORT_LOGS) return false
        // A reply with no parked result, for example after close, is swallowed.
        val (result, share) = pending ?: return true
        pending = null
        if (resultCode != Activity.RESULT_OK || data == null) {
            result.success(null)
            return true
        }
        run(result) {
            // Export writes logs into the picked tree; a plain pick answers with the selection
            // JSON as a string, and share decides whether it is stored as the default.
            if (requestCode == REQUEST_EXPORT_LOGS) storage.logs.exportTo(requireNotNull(data.data))
            else storage.select(requireNotNull(data.data), data.flags, share).toString()
        }
        return true
    }

    fun close() {
        pendingLogFolder?.error("picker_closed", "Log directory selection was interrupted", null)
        pendingLogFolder = null
        pending?.first?.error("picker_closed", "Document selection was interrupted", null)
        pending = null
    }

    /**
     * result must be answered on the UI thread, so both the value and any exception message are
     * posted back with runOnUiThread.
     */
    private fun run(result: MethodChannel.Result, action: () -> Any?) {
        thread {
            try {
                val value = action()
                activity.runOnUiThread { result.success(value) }
            } catch (e: Exception) {
                activity.runOnUiThread {
                    result.error("document_failed", e.message, null)
                }
            }
        }
    }

    /**
     * Fills pendingLogFolder before the check so a second picker call is refused while ensureReady
     * runs. If the logs are ready, or checkOnly is set, it answers the boolean; otherwise it opens
     * the tree picker and keeps the slot until onResult.
     */
    private fun requireLogFolder(result: MethodChannel.Result, checkOnly: Boolean) {
        if (pending != null || pendingLogFolder != null) {
            return result.error(
                "picker_in_progress",
                "Another document picker is already open",
                null,
            )
        }
        pendingLogFolder = result
        thread {
            val ready = runCatching { storage.logs.ensureReady() }
            activity.runOnUiThread {
                // close may have answered and cleared this result while the thread ran; returning
                // here avoids a second reply.
                if (pendingLogFolder !== result) return@runOnUiThread
                ready.exceptionOrNull()?.let {
                    pendingLogFolder = null
                    result.error("log_directory_failed", it.message, null)
                    return@runOnUiThread
                }
                val value = ready.getOrThrow()
                if (value || checkOnly) {
                    pendingLogFolder = null
                    result.success(value)
                } else {
                    pickLogFolder(result)
                }
            }
        }
    }

    /**
     * Read, write and persistable grants are requested so the chosen tree can be kept across
     * restarts through takePersistableUriPermission.
     */
    private fun treePickerIntent(initialId: String) = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
        flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        // EXTRA_INITIAL_URI exists only from API 26, so older devices open the picker at its
        // default place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            putExtra(
                DocumentsContract.EXTRA_INITIAL_URI,
                DocumentsContract.buildDocumentUri(DocumentLogs.AUTHORITY, initialId),
            )
        }
    }

    private fun pickLogFolder(result: MethodChannel.Result) {
        try {
            @Suppress("DEPRECATION")
            activity.startActivityForResult(
                treePickerIntent(DocumentLogs.PARENT_ID),
                REQUEST_LOG_FOLDER,
            )
        } catch (e: Exception) {
            pendingLogFolder = null
            result.error("picker_unavailable", e.message, null)
        }
    }
}
