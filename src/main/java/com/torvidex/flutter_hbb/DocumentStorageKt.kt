@file:JvmName("DocumentStorageKt")

package com.torvidex.flutter_hbb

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
 * URL_SAFE and NO_PADDING keep '/' and '=' out, so the encoded URI stays one path component.
 */
private const val URI_FLAGS = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING

private const val MIN_LOCATION_COMPONENTS = 2

fun documentRoot(uri: Uri) = "$TREE_ROOT${
    Base64.encodeToString(uri.toString().toByteArray(), URI_FLAGS)
}"

/**
 * This rejects names that could split or escape a path. The name is returned so calls can be
 * chained.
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
 * An error takes precedence over loading. A still-loading listing is thrown rather than returned
 * partially.
 */
fun checkDocumentListing(cursor: Cursor, errorMessage: String, loadingMessage: String) {
    val extras = cursor.extras
    extras.getString(DocumentsContract.EXTRA_ERROR)?.let {
        throw IOException("$errorMessage: $it")
    }
    if (extras.getBoolean(DocumentsContract.EXTRA_LOADING)) throw IOException(loadingMessage)
}

/**
 * "modified" is always 0, and size defaults to 0, for example for directories.
 */
fun documentEntry(name: String, directory: Boolean, size: Long = 0) = JSONObject()
    .put("name", name)
    .put("directory", directory)
    .put("size", size)
    .put("modified", 0)
