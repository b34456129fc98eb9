/*
 * Stand-in for Android's external-storage documents provider (authority
 * com.android.externalstorage.documents), which Robolectric lacks. Document IDs are
 * "primary:<path relative to the volume>" over Environment.getExternalStorageDirectory(), and the
 * file work is real. It is a plain ContentProvider that answers DocumentsContract's URIs itself,
 * because Robolectric's ContentResolver calls the five-argument query and the three-argument call,
 * which DocumentsProvider does not route (see README).
 */
package stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric

class ExternalStorageProvider : ContentProvider() {
    private val volume get() = Environment.getExternalStorageDirectory()

    private fun file(documentId: String): File {
        require(documentId.startsWith(VOLUME)) { "Unknown document $documentId" }
        return File(volume, documentId.removePrefix(VOLUME))
    }

    private fun id(file: File) = VOLUME + file.relativeTo(volume).path

    /** An answer keeps the caller's tree, so it stays inside the caller's grant. */
    private fun uri(base: Uri, documentId: String) =
        if (DocumentsContract.isTreeUri(base)) {
            DocumentsContract.buildDocumentUriUsingTree(base, documentId)
        } else {
            DocumentsContract.buildDocumentUri(AUTHORITY, documentId)
        }

    override fun onCreate() = true

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?,
    ): Cursor {
        val target = file(DocumentsContract.getDocumentId(uri))
        if (!target.exists()) throw FileNotFoundException("No document at ${target.path}")
        // Without a projection only the ID and display name come back, unlike the real provider,
        // which fills a default set of columns including MIME type, size and flags.
        val columns = projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME)
        val files = if (uri.lastPathSegment == "children") {
            target.listFiles().orEmpty().sortedBy { it.name }
        } else {
            listOf(target)
        }
        return MatrixCursor(columns).apply {
            files.forEach { file ->
                addRow(
                    columns.map {
                        when (it) {
                            Document.COLUMN_DOCUMENT_ID -> id(file)
                            Document.COLUMN_DISPLAY_NAME -> file.name
                            // Every file reports application/octet-stream here, whereas the real
                            // provider derives the type from the file's extension.
                            Document.COLUMN_MIME_TYPE ->
                                if (file.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream"
                            Document.COLUMN_SIZE -> if (file.isDirectory) null else file.length()
                            else -> null
                        }
                    },
                )
            }
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode))

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        @Suppress("DEPRECATION")
        val uri = requireNotNull(extras?.getParcelable<Uri>("uri"))
        val target = file(DocumentsContract.getDocumentId(uri))
        val name = extras?.getString(Document.COLUMN_DISPLAY_NAME)
        val answer = Bundle()
        when (method) {
            "android:createDocument" -> {
                // Like a device, a taken name gets a number instead of failing.
                var created = File(target, checkNotNull(name))
                var count = 0
                // The number goes after the whole name, so a taken a.txt gives a.txt (1), where
                // the real provider puts it before the extension as a (1).txt.
                while (created.exists()) created = File(target, "$name (${++count})")
                val made = if (extras.getString(Document.COLUMN_MIME_TYPE) == Document.MIME_TYPE_DIR) {
                    created.mkdir()
                } else {
                    created.createNewFile()
                }
                check(made) { "Unable to create ${created.path}" }
                answer.putParcelable("uri", uri(uri, id(created)))
            }
            "android:deleteDocument" ->
                check(target.exists() && target.deleteRecursively()) { "Unable to delete ${target.path}" }
            "android:renameDocument" -> {
                val renamed = File(target.parentFile, checkNotNull(name))
                check(!renamed.exists() && target.renameTo(renamed)) { "Unable to rename ${target.path}" }
                answer.putParcelable("uri", uri(uri, id(renamed)))
            }
            else -> throw UnsupportedOperationException(method)
        }
        return answer
    }

    /**
     * Always null here, unlike the real provider, which answers a document URI with its MIME type.
     */
    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException()

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException()

    companion object {
        const val AUTHORITY = "com.android.externalstorage.documents"
        private const val VOLUME = "primary:"

        /** Puts the provider in place on Robolectric's device. */
        fun install(): ExternalStorageProvider =
            Robolectric.buildContentProvider(ExternalStorageProvider::class.java)
                .create(ProviderInfo().apply { authority = AUTHORITY })
                .get()
    }
}
