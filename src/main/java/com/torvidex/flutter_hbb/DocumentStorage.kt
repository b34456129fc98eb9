/*
 * Keeps the user's chosen document folders and runs JSON requests against them. select takes a
 * persistable grant on a picked content tree and builds a virtual path: TREE_ROOT, the tree URI in
 * URL-safe Base64, then the root's display name. backend reverses that, decoding the first
 * component back into a URI and confirming the grant is still held before returning a DocumentTree
 * that shares one DocumentDescriptors. request wraps execute so each reply is a JSON object with
 * either "value" or "error"; execute serves path-free ops first, then path ops, and passes
 * remaining names to mutate.
 */
package com.torvidex.flutter_hbb

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.DocumentsContract
import android.util.Base64
import java.io.IOException
import org.json.JSONObject

const val DOCUMENT_PREFS = "document-storage"

const val DEFAULT_LOCATION = "default-location"

private const val TREE_ROOT = "/@rustdesk/tree/"

/**
 * URL-safe Base64 with no padding or wrapping keeps the encoded URI free of '/', so it stays a
 * single path component.
 */
private const val URI_FLAGS = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING

private const val MIN_LOCATION_COMPONENTS = 2

fun documentRoot(uri: Uri) = "$TREE_ROOT${
    Base64.encodeToString(uri.toString().toByteArray(), URI_FLAGS)
}"

/**
 * Rejects empty, dot, separator and NUL names so a component cannot escape or split the virtual
 * path; returns the name so it can be used inline.
 */
fun checkDocumentName(name: String): String {
    require(
        name.isNotEmpty() &&
            name != "." &&
            name != ".." &&
            !name.contains('/') &&
            !name.contains('\\') &&
            !name.contains('\u0000')
    ) { "Invalid document name" }
    return name
}

/**
 * Throws if the provider reports an error or is still loading, so callers never treat a partial
 * listing as complete.
 */
fun checkDocumentListing(cursor: Cursor, errorMessage: String, loadingMessage: String) {
    val extras = cursor.extras
    extras.getString(DocumentsContract.EXTRA_ERROR)?.let {
        throw IOException("$errorMessage: $it")
    }
    if (extras.getBoolean(DocumentsContract.EXTRA_LOADING)) throw IOException(loadingMessage)
}

fun documentEntry(name: String, directory: Boolean, size: Long = 0) = JSONObject()
    .put("name", name)
    .put("directory", directory)
    .put("size", size)
    .put("modified", 0)

class DocumentStorage(private val context: Context) {
    private val prefs =
        context.getSharedPreferences(DOCUMENT_PREFS, Context.MODE_PRIVATE)
    private val descriptors = DocumentDescriptors()
    internal val logs = DocumentLogs(context)

    fun home(): String? = prefs.getString(DEFAULT_LOCATION, null)

    fun shareWorkspace(): String {
        // commit is synchronous, and a false return becomes an IllegalStateException through
        // check.
        check(prefs.edit().remove(DEFAULT_LOCATION).commit()) {
            "Unable to remember the shared folder"
        }
        return (context.getExternalFilesDir(null) ?: context.filesDir).path
    }

    fun select(uri: Uri, flags: Int, share: Boolean): JSONObject {
        require(uri.scheme == "content") { "Invalid document selection" }
        // Only the read and write bits are kept, since these are the modes passed to
        // takePersistableUriPermission.
        val access = flags and
            (Intent.FLAG_GRANT_READ_URI_PERMISSION or
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // A pick with neither bit set is rejected before any permission is taken.
        require(access != 0) { "The selected location has no access grant" }
        context.contentResolver.takePersistableUriPermission(uri, access)
        val path = "${documentRoot(uri)}/${
            checkDocumentName(DocumentTree(context, uri, descriptors).rootName())
        }"
        if (share) {
            check(prefs.edit().putString(DEFAULT_LOCATION, path).commit()) {
                "Unable to remember the shared folder"
            }
        }
        // The name is the last path component, which is the checked root name.
        return JSONObject()
            .put("path", path)
            .put("name", path.substringAfterLast('/'))
    }

    // Splitting TREE_ROOT + "abc" gives one part and fails the size check, while "abc/Docs" gives
    // two and passes. Every component, the encoded URI included, must pass checkDocumentName.
    fun backend(path: String): DocumentTree {
        require(path.startsWith(TREE_ROOT)) { "Invalid document location" }
        val parts = path.removePrefix(TREE_ROOT).split('/')
        require(parts.size >= MIN_LOCATION_COMPONENTS) { "Invalid document location" }
        parts.forEach(::checkDocumentName)
        val uri = Uri.parse(
            String(
                Base64.decode(
                    parts.first(),
                    URI_FLAGS,
                )
            )
        )
        require(uri.scheme == "content") { "Invalid document URI" }
        // Only a persisted read grant on this exact URI counts; without one, the user has to
        // select the folder again.
        val permissionLost = context.contentResolver.persistedUriPermissions
            .none { it.uri == uri && it.isReadPermission }
        check(!permissionLost) {
            "Access to this location was revoked. Select it again on the Android device."
        }
        return DocumentTree(context, uri, descriptors)
    }

    // Exceptions become an "error" field holding the message or class name, so the caller always
    // gets parseable JSON. A null result is stored as JSONObject.NULL so "value" is still present.
    fun request(request: String): String {
        return try {
            JSONObject()
                .put("value", execute(JSONObject(request)) ?: JSONObject.NULL)
                .toString()
        } catch (e: Exception) {
            JSONObject().put("error", e.message ?: e.javaClass.simpleName).toString()
        }
    }

    private fun execute(request: JSONObject): Any? {
        val op = request.getString("op")
        // These ops need no "path", so they are served before getString("path") would throw on its
        // absence.
        when (op) {
            "home" -> return home()
            "log_write" -> return logs.write(request.getString("message"))
            "close" -> return descriptors.close(request)
        }
        val path = request.getString("path")
        val tree = backend(path)
        // "allowed" answers true only after backend has validated the path and the grant.
        return when (op) {
            "allowed" -> true
            "list" -> tree.list(path)
            "stat" -> tree.stat(path)
            "open" -> tree.open(path)
            else -> mutate(request, tree)
        }
    }

    // Each mutation that returns nothing answers true; "begin" returns whatever the tree gives
    // back, which finish or discard later receive as the token.
    private fun mutate(request: JSONObject, tree: DocumentTree): Any? {
        val path = request.getString("path")
        return when (val op = request.getString("op")) {
            "mkdir" -> {
                tree.mkdir(path)
                true
            }
            "delete" -> {
                tree.delete(path)
                true
            }
            "rename" -> {
                tree.rename(path, checkDocumentName(request.getString("name")))
                true
            }
            "begin" -> tree.begin(path, request.getBoolean("overwrite"))
            "finish" -> {
                tree.finish(request.getJSONObject("token"))
                true
            }
            "discard" -> {
                tree.discard(request.getJSONObject("token"))
                true
            }
            else -> throw IOException("Unsupported document operation: $op")
        }
    }
}
