/*
 * Writes text log messages into rotating files inside a Storage Access Framework tree the user
 * grants under the shared media folder, and can copy those files to another tree. select checks
 * and persists a grant, creates the app and Logs folders below it as needed, then calls
 * ensureReady to open the first file. write appends through writeLocked, which starts a new file
 * by size or by day and prunes the oldest ones. The output stream, byte count, open day and sticky
 * failure are all guarded by one ReentrantLock. The external setEnabled flag is switched off
 * before steps that can fail and switched on only once a file is open.
 */
package com.torvidex.flutter_hbb

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.util.Log
import java.io.FileNotFoundException
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class DocumentLogs(private val context: Context) {
    private val resolver = context.contentResolver
    /**
     * Holds only the granted tree URI string, stored under LOG_GRANT.
     */
    private val prefs = context.getSharedPreferences(DOCUMENT_PREFS, Context.MODE_PRIVATE)
    private val appName = context.applicationInfo.loadLabel(context.packageManager).toString()
    /**
     * Document IDs are built as paths: with label X, the IDs are PARENT_ID/X and PARENT_ID/X/Logs,
     * so the app label becomes a path segment.
     */
    private val appDirectoryId = "$PARENT_ID/$appName"
    private val directoryId = "$appDirectoryId/Logs"
    /**
     * Drops the volume prefix, so "primary:Android/media/X/Logs" becomes "Android/media/X/Logs";
     * it is used in messages.
     */
    val directoryPath = directoryId.substringAfter(':')
    private val lock = ReentrantLock()
    /**
     * Null means no file is open; every rotation, close and failure passes through closeOutput.
     */
    private var output: ParcelFileDescriptor.AutoCloseOutputStream? = null
    /**
     * Bytes written to the current file since openNext, compared against MAX_LOG_BYTES.
     */
    private var written = 0L
    /**
     * Day number from currentDay at the time the current file was opened; it is 0 before the first
     * open.
     */
    private var openedDay = 0L
    /**
     * Sticky error: once set, every writeLocked call throws until ensureReady clears it.
     */
    private var failure: Exception? = null

    private external fun setEnabled(enabled: Boolean)

    init {
        // Keep the setting aligned with any already-granted directory.
        setEnabled(grant() != null)
    }

    private fun grant(): Uri? =
        prefs.getString(LOG_GRANT, null)?.let(Uri::parse)

    fun hasPermission(): Boolean {
        // Requires a stored grant of the accepted shape plus a persisted permission with both read
        // and write on exactly that URI.
        val grant = grant() ?: return false
        if (!isLogGrant(grant)) {
            return false
        }
        return resolver.persistedUriPermissions.any {
            it.uri == grant && it.isReadPermission && it.isWritePermission
        }
    }

    /**
     * Accepts only external-storage trees rooted at the media folder, the app folder or the Logs
     * folder; a tree on the whole volume is rejected.
     */
    private fun isLogGrant(grant: Uri): Boolean =
        grant.authority == AUTHORITY &&
            DocumentsContract.isTreeUri(grant) &&
            DocumentsContract.getTreeDocumentId(grant) in listOf(PARENT_ID, appDirectoryId, directoryId)

    /**
     * A null cursor, an empty cursor or a FileNotFoundException all count as "not a directory"
     * rather than as errors.
     */
    private fun isDirectory(uri: Uri): Boolean {
        return try {
            resolver
                .query(uri, arrayOf(DocumentsContract.Document.COLUMN_MIME_TYPE), null, null, null)
                ?.use { c ->
                    c.moveToFirst() &&
                        c.getString(c.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_MIME_TYPE)) ==
                        DocumentsContract.Document.MIME_TYPE_DIR
                } ?: false
        } catch (_: FileNotFoundException) {
            false
        }
    }

    // Looks up a direct child directory by listing its parent.
    private fun containsDirectory(
        grant: Uri,
        parentDocumentId: String,
        targetDocumentId: String,
    ): Boolean {
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(grant, parentDocumentId)
        resolver
            .query(
                children,
                arrayOf(
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_MIME_TYPE,
                ),
                null,
                null,
                null,
            )
            ?.use { c ->
                checkDocumentListing(
                    c,
                    "Unable to list ${parentDocumentId.substringAfter(':')}",
                    "${parentDocumentId.substringAfter(':')} is still loading",
                )

                // Stops at the first child with the target ID; if that child is not a directory,
                // check throws IllegalStateException.
                while (c.moveToNext()) {
                    if (
                        c.getString(
                            c.getColumnIndexOrThrow(
                                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                            ),
                        ) == targetDocumentId
                    ) {
                        check(
                            c.getString(
                                c.getColumnIndexOrThrow(
                                    DocumentsContract.Document.COLUMN_MIME_TYPE,
                                ),
                            ) == DocumentsContract.Document.MIME_TYPE_DIR,
                        ) { "${targetDocumentId.substringAfter(':')} is not a directory" }
                        return true
                    }
                }
                return false
            }
        // Reached only when the query returns a null cursor.
        throw IOException("Unable to list ${parentDocumentId.substringAfter(':')}")
    }

    /**
     * Walks from the tree root down to Logs, creating each level it cannot find, and returns the
     * Logs document URI. For a grant on PARENT_ID it checks for the app folder under media, then
     * for Logs under the app folder.
     */
    private fun ensureDirectory(grant: Uri): Uri {
        checkDocumentName(appName)
        val rootDocumentId = DocumentsContract.getTreeDocumentId(grant)
        val root = DocumentsContract.buildDocumentUriUsingTree(grant, rootDocumentId)
        if (!isDirectory(root)) {
            throw IllegalStateException("The authorized log folder is unavailable")
        }
        val missing =
            when (rootDocumentId) {
                PARENT_ID -> listOf(appDirectoryId, directoryId)
                appDirectoryId -> listOf(directoryId)
                directoryId -> emptyList()
                else -> throw IOException("The selected folder does not contain $directoryPath")
            }
        var parent = root
        missing.forEach { documentId ->
            val uri = DocumentsContract.buildDocumentUriUsingTree(grant, documentId)
            if (!containsDirectory(grant, DocumentsContract.getDocumentId(parent), documentId)) {
                // Any open stream is dropped whenever a folder has to be created, so the next
                // write opens a new file.
                closeOutput()
                val created =
                    DocumentsContract.createDocument(
                        resolver,
                        parent,
                        DocumentsContract.Document.MIME_TYPE_DIR,
                        documentId.substringAfterLast('/'),
                    ) ?: throw IOException("Unable to create ${documentId.substringAfter(':')}")
                // The created ID must equal the expected path ID, so a provider that picks a
                // different name for the new folder causes an IllegalStateException.
                check(
                    DocumentsContract.getDocumentId(created) == documentId,
                ) { "${documentId.substringAfter(':')} is not available as a directory" }
            }
            // Continues from the expected URI, which the check above makes equal to the created
            // one.
            parent = uri
        }
        return parent
    }

    fun select(uri: Uri, flags: Int) {
        lock.withLock {
            if (!isLogGrant(uri)) {
                throw IllegalArgumentException("Please select Android → media.")
            }
            // The mask ignores extra bits such as the persistable flag; a result carrying only
            // read access is rejected.
            val permissionFlags = flags and GRANT_FLAGS
            if (permissionFlags != GRANT_FLAGS) {
                throw IllegalArgumentException("Read and write access is required for logs")
            }
            // The flag stays off if any later step throws.
            setEnabled(false)
            // The permission is persisted before the folder checks, so it stays taken even if they
            // fail.
            resolver.takePersistableUriPermission(uri, permissionFlags)

            ensureDirectory(uri)
            // Closes any file from the previous grant so that ensureReady opens a new one in this
            // tree.
            closeOutput()
            // commit is synchronous, so grant() sees the new URI when ensureReady runs.
            check(prefs.edit().putString(LOG_GRANT, uri.toString()).commit()) {
                "Unable to remember the log directory"
            }
            // A false result here becomes an IllegalStateException for the caller.
            check(ensureReady()) { "Log directory access was revoked" }
        }
    }

    /**
     * Returns false quietly when there is no usable grant or the root is gone. Errors from
     * ensureDirectory or openNext propagate with the flag left off. The lock is reentrant, so
     * select can call this while already holding it.
     */
    fun ensureReady(): Boolean {
        lock.withLock {
            setEnabled(false)
            if (!hasPermission()) {
                return false
            }
            val grant = grant() ?: return false
            val root =
                DocumentsContract.buildDocumentUriUsingTree(
                    grant,
                    DocumentsContract.getTreeDocumentId(grant),
                )
            if (!isDirectory(root)) {
                return false
            }
            ensureDirectory(grant)
            // Clearing the failure lets writing resume after an earlier error.
            failure = null
            // An already open file is kept rather than rotated.
            if (output == null) {
                openNext(grant)
            }
            setEnabled(true)
            return true
        }
    }

    /**
     * Never blocks: if another thread holds the lock, for example during select, the message is
     * dropped and false is returned.
     */
    fun write(message: String): Boolean =
        if (lock.tryLock()) {
            try {
                writeLocked(message)
            } finally {
                lock.unlock()
            }
        } else {
            false
        }

    private fun writeLocked(message: String): Boolean {
        // With no grant, the message is dropped without an error.
        val grant = grant() ?: return false
        // Each call rethrows the stored failure wrapped in a new IOException.
        failure?.let { throw IOException("File logging stopped: ${it.message}", it) }
        try {
            // The permission is checked again only when a file has to be opened, not on every
            // write.
            if (output == null && !hasPermission()) {
                throw IOException("Log directory access was revoked")
            }
            // The size is checked before writing, so a file can overrun the limit by one message:
            // at 16,777,200 bytes a 100-byte message still goes into the same file, and the next
            // call rotates.
            if (
                output == null ||
                written >= MAX_LOG_BYTES ||
                openedDay != currentDay()
            ) {
                openNext(grant)
            }
            val bytes = message.toByteArray(Charsets.UTF_8)
            // output is a mutable property, so it is null-checked here instead of smart-cast.
            output.let {
                (it ?: throw IOException("The log file is not open")).write(bytes)
            }
            written += bytes.size
            return true
        } catch (error: Exception) {
            setEnabled(false)
            failure = error
            try {
                closeOutput()
            } catch (closeError: Exception) {
                // Keep the original failure.
                error.addSuppressed(closeError)
            }
            Log.e("DocumentLogs", "File logging stopped", error)
            throw error
        }
    }

    /**
     * The field is cleared before close, so a close that throws still leaves no stream recorded.
     */
    private fun closeOutput() {
        val stream = output
        output = null
        stream?.close()
    }

    private fun openNext(grant: Uri) {
        closeOutput()
        // A millisecond timestamp plus a 36-character UUID, matching LOG_NAME, which is how
        // files() recognises log files.
        val name = "rustdesk-${System.currentTimeMillis()}-${UUID.randomUUID()}.txt"
        val directory = ensureDirectory(grant)
        val file =
            DocumentsContract.createDocument(resolver, directory, "text/plain", name)
                ?: throw IOException("Unable to create a log file")
        try {
            output =
                ParcelFileDescriptor.AutoCloseOutputStream(
                    resolver.openFileDescriptor(file, "w")
                        ?: throw IOException("Unable to open the log file"),
                )
        } catch (error: Exception) {
            // Removes the empty document when opening fails; a failed removal is attached to the
            // original error as suppressed.
            try {
                if (!DocumentsContract.deleteDocument(resolver, file)) {
                    throw IOException("Unable to remove the unopened log file")
                }
            } catch (cleanupError: Exception) {
                error.addSuppressed(cleanupError)
            }
            throw error
        }
        // The counters are reset only after the stream has opened.
        written = 0
        openedDay = currentDay()

        // Sorting by display name is chronological while the timestamps have the same number of
        // digits.
        val logs = files(grant).sortedBy { it.second }
        // The count includes the new file: with 92 logs, the two oldest other files are deleted
        // and 90 remain. Deletion failures are only logged.
        logs.filter { it.first != file }
            .take((logs.size - MAX_LOG_FILES).coerceAtLeast(0))
            .forEach { (uri, _) ->
                try {
                    if (!DocumentsContract.deleteDocument(resolver, uri)) {
                        throw IOException("Unable to remove an expired log file")
                    }
                } catch (error: Exception) {
                    Log.w("DocumentLogs", "Unable to remove an expired log file", error)
                }
            }
    }

    /**
     * Returns unsorted (URI, display name) pairs for non-folder children of Logs whose names match
     * LOG_NAME; other files are ignored.
     */
    private fun files(grant: Uri): List<Pair<Uri, String>> {
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(grant, directoryId)
        resolver
            .query(
                children,
                arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE),
                null,
                null,
                null,
            )
            ?.use { c ->
                checkDocumentListing(
                    c,
                    "Unable to list logs",
                    "The log directory is still loading",
                )
                val result = mutableListOf<Pair<Uri, String>>()
                while (c.moveToNext()) {
                    if (
                        c.getString(
                            c.getColumnIndexOrThrow(
                                DocumentsContract.Document.COLUMN_MIME_TYPE,
                            ),
                        ) == DocumentsContract.Document.MIME_TYPE_DIR
                    ) {
                        continue
                    }
                    val name =
                        c.getString(
                            c.getColumnIndexOrThrow(
                                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                            ),
                        )
                    if (LOG_NAME.matches(name)) {
                        result.add(
                            DocumentsContract.buildDocumentUriUsingTree(
                                grant,
                                c.getString(
                                    c.getColumnIndexOrThrow(
                                        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                                    ),
                                ),
                            ) to name,
                        )
                    }
                }
                return result
            }
        // Reached only when the query returns a null cursor.
        throw IOException("Unable to list logs")
    }

    /**
     * Copies every log into the destination tree's root under the same display names and returns
     * how many were copied, or 0 when no grant is stored. It runs without the lock, so the file
     * currently being written is copied as it stands. The first failure stops the loop, and files
     * already copied remain.
     */
    fun exportTo(destination: Uri): Int {
        val grant = grant() ?: return 0
        if (!hasPermission()) {
            throw IllegalStateException("Log directory access was revoked")
        }
        val directory =
            DocumentsContract.buildDocumentUriUsingTree(
                destination,
                DocumentsContract.getTreeDocumentId(destination),
            )
        val logs = files(grant)
        logs.forEach { (uri, name) ->
            // Copy each log document into the destination folder.
            val file =
                DocumentsContract.createDocument(resolver, directory, "text/plain", name)
                    ?: throw IOException("Unable to create an exported log")
            resolver.openInputStream(uri)?.use { input ->
                resolver.openOutputStream(file, "w")?.use { output ->
                    input.copyTo(output)
                } ?: throw IOException("Unable to write log $name")
            } ?: throw IOException("Unable to read log $name")
        }
        return logs.size
    }

    /**
     * Whole UTC days since the epoch: 86,400,000 ms gives 1, so rotation happens at UTC midnight
     * rather than local midnight.
     */
    private fun currentDay(): Long = System.currentTimeMillis() / TimeUnit.DAYS.toMillis(1)

    companion object {
        const val AUTHORITY = "com.android.externalstorage.documents"
        const val PARENT_ID = "primary:Android/media"

        private const val LOG_GRANT = "log-folder"
        private const val GRANT_FLAGS =
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        // 16 MiB, that is 16,777,216 bytes per file before rotation.
        private const val MAX_LOG_BYTES = 16 * 1024 * 1024L
        // Maximum number of log files kept, counting the one currently open.
        private const val MAX_LOG_FILES = 90
        // Matches exactly the names openNext generates.
        private val LOG_NAME = Regex("rustdesk-[0-9]+-[0-9a-f-]{36}\\.txt")
    }
}
