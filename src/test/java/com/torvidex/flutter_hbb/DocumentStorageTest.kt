/*
 * Exercises DocumentStorage through the documents channel and through request, which takes an op
 * as a JSON string and answers with "value" or "error". select gives a path made of
 * documentRoot(tree) and the tree's display name, and the file ops take paths below it. Writing
 * goes begin, then write to the fd, close, and finish; reading goes open, then read the fd, and
 * close.
 */
package com.torvidex.flutter_hbb

import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import java.io.FileInputStream
import java.io.FileOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DocumentStorageTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        activity = startApp()
    }

    private fun call(method: String, arguments: Any? = null) =
        activity.dart.call(DOCUMENT_CHANNEL, method, arguments)

    private fun request(vararg fields: Pair<String, Any?>) =
        JSONObject(activity.storage.request(JSONObject(mapOf(*fields)).toString()))

    /**
     * The whole answer is the assertion message, so an unexpected error shows its text.
     */
    private fun value(vararg fields: Pair<String, Any?>): Any? =
        request(*fields).also { assertFalse(it.toString(), it.has("error")) }.get("value")

    private fun error(vararg fields: Pair<String, Any?>): String = request(*fields).getString("error")

    private fun select(tree: Uri) = activity.storage.select(tree, READ_WRITE, false).getString("path")

    private fun write(path: String, text: String, overwrite: Boolean) {
        val token = value("op" to "begin", "path" to path, "overwrite" to overwrite) as JSONObject
        // fd is a raw descriptor number in this process, so /proc/self/fd opens the same temporary
        // file.
        FileOutputStream("/proc/self/fd/${token.getInt("fd")}").use { it.write(text.toByteArray()) }
        // The descriptor is closed before finish puts the temporary file in the target's place.
        assertEquals(true, value("op" to "close", "descriptor" to token.getString("descriptor")))
        assertEquals(true, value("op" to "finish", "path" to path, "token" to token))
    }

    private fun read(path: String): String {
        val opened = value("op" to "open", "path" to path) as JSONObject
        val text = FileInputStream("/proc/self/fd/${opened.getInt("fd")}").use { String(it.readBytes()) }
        assertEquals(true, value("op" to "close", "descriptor" to opened.getString("descriptor")))
        return text
    }

    @Test
    fun documentFolderPicksATreeAndSharesIt() {
        val reply = call("document_folder", mapOf("share" to true))
        val tree = tree("Documents/Work")
        val picker = activity.answerPicker(tree)

        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)
        @Suppress("DEPRECATION")
        val initial = picker.getParcelableExtra<Uri>(DocumentsContract.EXTRA_INITIAL_URI)!!
        // The picker starts at the volume's Documents folder.
        assertEquals("primary:Documents", DocumentsContract.getDocumentId(initial))
        val picked = JSONObject(reply.await().value as String)
        // The answered path ends with the tree root's display name, "Work", as DocumentTree
        // expects as its first name.
        assertEquals("${documentRoot(tree)}/Work", picked.getString("path"))
        assertEquals("Work", picked.getString("name"))
        assertEquals(picked.getString("path"), value("op" to "home"))
    }

    @Test
    fun documentFolderRefusesASecondPickerAndAnswersNullOnCancel() {
        val first = call("document_folder", mapOf("share" to true))
        // While one picker is open, another request fails with picker_in_progress.
        assertEquals("picker_in_progress", call("document_folder").errorCode)
        activity.answerPicker(null)

        // A cancelled pick answers null with no error code, and no home is set.
        assertTrue(first.await().errorCode == null && first.value == null)
        assertNull(activity.storage.home())
    }

    @Test
    fun documentWorkspaceAnswersTheAppFolderAndForgetsTheSharedOneWhenShared() {
        activity.storage.select(tree("Documents"), READ_WRITE, true)
        val files = activity.getExternalFilesDir(null)!!.path

        // Both calls answer the app's external files folder; only share=true drops the selected
        // tree, so home becomes null.
        assertEquals(files, call("document_workspace", mapOf("share" to false)).await().value)
        assertTrue(activity.storage.home() != null)
        assertEquals(files, call("document_workspace", mapOf("share" to true)).await().value)
        assertNull(activity.storage.home())
    }

    @Test
    fun requestServesTheTreeAsTheNativeCoreCallsIt() {
        val root = select(tree("Documents/Work"))
        // From here the test runs every supported op in sequence on a folder it creates.
        assertEquals(true, value("op" to "allowed", "path" to root))
        assertEquals(true, value("op" to "mkdir", "path" to "$root/Notes"))
        write("$root/Notes/a.txt", "hello", overwrite = false)

        val listed = value("op" to "list", "path" to "$root/Notes") as JSONArray
        assertEquals(1, listed.length())
        assertEquals("a.txt", listed.getJSONObject(0).getString("name"))
        val stat = value("op" to "stat", "path" to "$root/Notes") as JSONObject
        assertTrue(stat.getBoolean("directory"))
        assertEquals(5, (value("op" to "stat", "path" to "$root/Notes/a.txt") as JSONObject).getLong("size"))
        assertEquals("hello", read("$root/Notes/a.txt"))

        assertEquals(true, value("op" to "rename", "path" to "$root/Notes/a.txt", "name" to "b.txt"))
        // begin with overwrite on an existing file writes only to a temporary file beside it.
        val token = value("op" to "begin", "path" to "$root/Notes/b.txt", "overwrite" to true) as JSONObject
        assertEquals(true, value("op" to "close", "descriptor" to token.getString("descriptor")))
        // discard deletes that temporary file, so b.txt keeps its old content.
        assertEquals(true, value("op" to "discard", "path" to "$root/Notes/b.txt", "token" to token))
        assertEquals("hello", read("$root/Notes/b.txt"))
        assertEquals(true, value("op" to "delete", "path" to "$root/Notes/b.txt"))
        assertEquals(0, (value("op" to "list", "path" to "$root/Notes") as JSONArray).length())
    }

    @Test
    fun writingReplacesAFileOnlyWithOverwrite() {
        val root = select(tree("Documents/Work"))
        write("$root/a.txt", "old", overwrite = false)

        // Without overwrite, begin refuses an existing name before creating any temporary file.
        assertEquals("a.txt already exists", error("op" to "begin", "path" to "$root/a.txt", "overwrite" to false))
        write("$root/a.txt", "new", overwrite = true)
        assertEquals("new", read("$root/a.txt"))
        // After the replacement only a.txt is listed, so no temporary file is left behind.
        assertEquals(1, (value("op" to "list", "path" to root) as JSONArray).length())
    }

    @Test
    fun requestAnswersErrors() {
        val tree = tree("Documents/Work")
        val root = select(tree)

        // A path outside the root prefix and a ".." name are refused before any query; an unknown
        // op is refused by name.
        assertEquals("Invalid document location", error("op" to "list", "path" to "/x$root"))
        assertEquals("Invalid document name", error("op" to "list", "path" to "$root/.."))
        assertEquals("Unsupported document operation: copy", error("op" to "copy", "path" to root))
        // A missing name surfaces as the FileNotFoundException text.
        assertTrue(error("op" to "stat", "path" to "$root/missing").startsWith("No such document"))
        activity.contentResolver.releasePersistableUriPermission(tree, READ_WRITE)
        // After the grant is released, requests on the tree fail with a revocation message.
        assertTrue(error("op" to "list", "path" to root).startsWith("Access to this location was revoked"))
    }
}
