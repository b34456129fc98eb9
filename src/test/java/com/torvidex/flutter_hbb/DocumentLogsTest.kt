/*
 * Tests the log side of DocumentStorage. The media folder is granted through
 * document_require_log_folder, lines are appended through log_write requests, and logs are
 * exported through document_export_logs. It also covers rotation by UTC day and by size, and what
 * happens once access is revoked. Pickers are answered with answerPicker, and channel replies are
 * awaited on the UI looper.
 */
package com.torvidex.flutter_hbb

import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DocumentLogsTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        activity = startApp()
    }

    /**
     * A getter so that each use creates the folder if it is missing.
     */
    private val folder get() = volume("Android/media/ZhangZhuo/Logs")

    /**
     * Sorted by name; rotationKeepsTheNewest90Logs expects older logs to sort first.
     */
    private fun logs() = folder.listFiles()!!.sortedBy { it.name }

    private fun call(method: String, arguments: Any? = null) =
        activity.dart.call(DOCUMENT_CHANNEL, method, arguments)

    /**
     * request takes and returns JSON strings; a success carries "value" and a failure carries
     * "error".
     */
    private fun write(message: String, storage: DocumentStorage = activity.storage) =
        JSONObject(storage.request(JSONObject().put("op", "log_write").put("message", message).toString()))

    /**
     * By default the media folder is granted; logWriteAppendsToTheOpenLog shows that a grant on
     * the Logs folder below it works too.
     */
    private fun grantLogs(tree: Uri = tree("Android/media")) {
        val reply = call("document_require_log_folder")
        activity.answerPicker(tree)
        assertEquals(true, reply.await().value)
    }

    /** Moves the open log's day back, as if the UTC day had changed since it was opened. */
    private fun dayPasses() {
        // Reflection sets the private field to day 1, so the next write sees a different day from
        // the open log's and rotates.
        DocumentLogs::class.java.getDeclaredField("openedDay")
            .apply { isAccessible = true }
            .setLong(activity.storage.logs, 1)
    }

    @Test
    fun requireLogFolderChecksThenPicksTheMediaFolder() {
        // With checkOnly, the call answers from the stored grant alone and starts no picker.
        assertEquals(false, call("document_require_log_folder", mapOf("checkOnly" to true)).await().value)
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        val reply = call("document_require_log_folder")
        val picker = activity.answerPicker(tree("Android/media"))
        @Suppress("DEPRECATION")
        val initial = picker.getParcelableExtra<Uri>(DocumentsContract.EXTRA_INITIAL_URI)!!
        assertEquals("primary:Android/media", DocumentsContract.getDocumentId(initial))
        assertEquals(true, reply.await().value)
        // Accepting the grant opens a log at once.
        assertEquals(1, logs().size)

        // While the grant is held, a plain call answers true without a picker.
        assertEquals(true, call("document_require_log_folder").await().value)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun requireLogFolderAnswersFalseOnCancelAndRefusesOtherTreesAndReadOnlyGrants() {
        val cancelled = call("document_require_log_folder")
        activity.answerPicker(null)
        assertEquals(false, cancelled.await().value)

        val elsewhere = call("document_require_log_folder")
        activity.answerPicker(tree("Documents"))
        // A tree outside the media folder fails with document_failed and a message saying which
        // folder to pick.
        assertEquals("document_failed", elsewhere.await().errorCode)
        assertEquals("Please select Android → media.", elsewhere.errorMessage)

        val readOnly = call("document_require_log_folder")
        activity.answerPicker(tree("Android/media/ZhangZhuo"), Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertEquals("document_failed", readOnly.await().errorCode)
        assertEquals("Read and write access is required for logs", readOnly.errorMessage)
        // A read-only grant is refused and not kept.
        assertFalse(activity.storage.logs.hasPermission())
    }

    @Test
    fun logWriteAppendsToTheOpenLog() {
        // Before any grant, writes are dropped and answer false.
        assertEquals(false, write("dropped\n").get("value"))
        grantLogs(tree("Android/media/ZhangZhuo/Logs"))

        assertEquals(true, write("one\n").get("value"))
        write("two\n")
        assertEquals("one\ntwo\n", logs().single().readText())
    }

    @Test
    fun exportLogsCopiesEveryLogIntoThePickedTree() {
        grantLogs()
        write("line\n")
        val reply = call("document_export_logs")
        // While the export picker is open, a second picker request fails with picker_in_progress.
        assertEquals("picker_in_progress", call("document_require_log_folder").errorCode)
        activity.answerPicker(tree("Documents/Export"))

        // The value is the number of logs copied; a cancelled export answers null.
        assertEquals(1, reply.await().value)
        assertEquals("line\n", volume("Documents/Export").listFiles()!!.single().readText())
        val cancelled = call("document_export_logs")
        activity.answerPicker(null)
        assertNull(cancelled.await().value)
    }

    @Test
    fun logsRotateByDayAndBySize() {
        grantLogs()
        write("a")
        dayPasses()
        write("b")
        // Trace: "a" fills the first log with 1 byte. After the day change, "b" starts a second
        // log and 16 MiB more joins it, 16777217 bytes. That is over the size limit, so "c" starts
        // a third log of 1 byte.
        write("x".repeat(16 * 1024 * 1024))
        write("c")

        assertEquals(listOf(1L, 16L * 1024 * 1024 + 1, 1L), logs().map { it.length() })
    }

    @Test
    fun rotationKeepsTheNewest90Logs() {
        grantLogs()
        val name = logs().single().name
        // 91 older logs are made by replacing the first "-digits-" group of the open log's name
        // with 1000000000000 plus the index.
        val old = (0 until 91).map { File(folder, name.replaceFirst(Regex("-[0-9]+-"), "-${1_000_000_000_000 + it}-")) }
        old.forEach { it.createNewFile() }
        dayPasses()
        write("a")

        // 91 old logs, the open log and the log the write starts make 93; the three lowest-named
        // are removed to keep 90.
        assertEquals(90, logs().size)
        assertEquals(old.drop(3).map { it.name }, logs().take(88).map { it.name })
    }

    @Test
    fun revokedAccessStopsLoggingUntilANewSelection() {
        val tree = tree("Android/media")
        grantLogs(tree)
        activity.contentResolver.releasePersistableUriPermission(tree, READ_WRITE)
        // The app starts again: no log is open, and the stored grant is no longer held.
        val restarted = DocumentStorage(activity.application)

        // The first write after the restart reports the revocation, later writes report that
        // logging stopped, and a new select resumes logging.
        assertEquals("Log directory access was revoked", write("a", restarted).getString("error"))
        assertEquals("File logging stopped: Log directory access was revoked", write("b", restarted).getString("error"))
        restarted.logs.select(tree, READ_WRITE)
        assertEquals(true, write("c", restarted).get("value"))
    }
}
