/*
 * Serves the paths that DocumentStorage.select makes for one granted Storage Access Framework
 * tree: documentRoot(tree), then the tree root's display name, then display names below it. Each
 * name is found by listing its parent's children, so paths never depend on the provider's document
 * IDs. Writes go to a temporary file beside the target, which finish puts in the target's place.
 */
package com.torvidex.flutter_hbb

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.FileNotFoundException
import java.io.IOException
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class DocumentTree internal constructor(
    context: Context,
    private val tree: Uri,
    private val descriptors: DocumentDescriptors,
) {
    private class Node(val id: String, val name: String, val directory: Boolean, val size: Long)

    private val resolver = context.contentResolver

    private fun uri(documentId: String) = DocumentsContract.buildDocumentUriUsingTree(tree, documentId)

    private fun nodes(uri: Uri, listing: Boolean): List<Node> =
        resolver.query(uri, COLUMNS, null, null, null)?.use { c ->
            if (listing) {
                checkDocumentListing(c, "Unable to list the folder", "The folder is still loading")
            }
            val result = mutableListOf<Node>()
            while (c.moveToNext()) {
                result += Node(
                    c.getString(0),
                    c.getString(1),
                    c.getString(2) == Document.MIME_TYPE_DIR,
                    if (c.isNull(3)) 0 else c.getLong(3),
                )
            }
            result
        } ?: throw IOException("Unable to read the selected folder")

    /** A missing document is an error, not an empty answer. */
    private fun document(uri: Uri): Node =
        nodes(uri, false).firstOrNull() ?: throw FileNotFoundException("The document is unavailable")

    private fun children(parentId: String) =
        nodes(DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentId), true)

    private fun child(parentId: String, name: String): Node? =
        children(parentId).firstOrNull { it.name == name }

    private fun root() = document(uri(DocumentsContract.getTreeDocumentId(tree)))

    fun rootName(): String = root().name

    /**
     * The names after documentRoot(tree), which DocumentStorage.backend has checked; the first one
     * is the root's display name.
     */
    private fun names(path: String): List<String> {
        val prefix = documentRoot(tree) + "/"
        require(path.startsWith(prefix)) { "Invalid document location" }
        return path.removePrefix(prefix).split('/')
    }

    private fun resolve(names: List<String>): Node {
        var node = root()
        if (node.name != names.first()) throw FileNotFoundException("No such document: ${names.first()}")
        names.drop(1).forEach { name ->
            node = (if (node.directory) child(node.id, name) else null)
                ?: throw FileNotFoundException("No such document: ${names.joinToString("/")}")
        }
        return node
    }

    private fun node(path: String) = resolve(names(path))

    /** The parent directory of [path] and the last name in it. */
    private fun parent(path: String): Pair<Node, String> {
        val names = names(path)
        require(names.size >= 2) { "Invalid document location" }
        val parent = resolve(names.dropLast(1))
        if (!parent.directory) throw IOException("${parent.name} is not a directory")
        return parent to names.last()
    }

    /** The file that [name] would replace, refused unless [overwrite] allows replacing it. */
    private fun existing(parentId: String, name: String, overwrite: Boolean): Node? =
        child(parentId, name)?.also {
            if (it.directory || !overwrite) throw IOException("$name already exists")
        }

    private fun entry(node: Node) = documentEntry(node.name, node.directory, node.size)

    fun list(path: String): JSONArray {
        val directory = node(path)
        if (!directory.directory) throw IOException("${directory.name} is not a directory")
        return JSONArray(children(directory.id).map(::entry))
    }

    fun stat(path: String): JSONObject = entry(node(path))

    fun open(path: String): JSONObject {
        val file = node(path)
        if (file.directory) throw IOException("${file.name} is a directory")
        return descriptors.open(
            resolver.openFileDescriptor(uri(file.id), "r")
                ?: throw IOException("Unable to open ${file.name}"),
        )
    }

    fun mkdir(path: String) {
        val (parent, name) = parent(path)
        existing(parent.id, name, false)
        DocumentsContract.createDocument(resolver, uri(parent.id), Document.MIME_TYPE_DIR, name)
            ?: throw IOException("Unable to create $name")
    }

    fun delete(path: String) {
        val node = node(path)
        if (!DocumentsContract.deleteDocument(resolver, uri(node.id))) {
            throw IOException("Unable to delete ${node.name}")
        }
    }

    fun rename(path: String, name: String) {
        val (parent, old) = parent(path)
        val node = child(parent.id, old) ?: throw FileNotFoundException("No such document: $old")
        existing(parent.id, name, false)
        DocumentsContract.renameDocument(resolver, uri(node.id), name)
        // A provider answers null both when the ID stays and when renaming fails: the listing decides.
        if (child(parent.id, name) == null) throw IOException("Unable to rename $old")
    }

    /**
     * Opens a new temporary file beside [path] for writing. The token carries the "fd" and
     * "descriptor" of DocumentDescriptors.open and what finish and discard need.
     */
    fun begin(path: String, overwrite: Boolean): JSONObject {
        val (parent, name) = parent(path)
        existing(parent.id, name, overwrite)
        val temporary = DocumentsContract.createDocument(
            resolver,
            uri(parent.id),
            "application/octet-stream",
            ".$name.${UUID.randomUUID()}.part",
        ) ?: throw IOException("Unable to create a temporary file for $name")
        try {
            return descriptors.open(
                resolver.openFileDescriptor(temporary, "w")
                    ?: throw IOException("Unable to open a temporary file for $name"),
            )
                .put("parent", parent.id)
                .put("temporary", DocumentsContract.getDocumentId(temporary))
                .put("name", name)
                .put("overwrite", overwrite)
        } catch (error: Exception) {
            try {
                DocumentsContract.deleteDocument(resolver, temporary)
            } catch (cleanupError: Exception) {
                error.addSuppressed(cleanupError)
            }
            throw error
        }
    }

    fun finish(token: JSONObject) {
        val parentId = token.getString("parent")
        val name = checkDocumentName(token.getString("name"))
        val temporary = uri(token.getString("temporary"))
        // The temporary file must still be there before the file it replaces is deleted.
        document(temporary)
        existing(parentId, name, token.getBoolean("overwrite"))?.let {
            if (!DocumentsContract.deleteDocument(resolver, uri(it.id))) {
                throw IOException("Unable to replace $name")
            }
        }
        DocumentsContract.renameDocument(resolver, temporary, name)
        if (child(parentId, name) == null) throw IOException("Unable to save $name")
    }

    fun discard(token: JSONObject) {
        if (!DocumentsContract.deleteDocument(resolver, uri(token.getString("temporary")))) {
            throw IOException("Unable to discard the temporary file")
        }
    }

    companion object {
        private val COLUMNS = arrayOf(
            Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE,
            Document.COLUMN_SIZE,
        )
    }
}
