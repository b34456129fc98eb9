/*
 * Keeps open ParcelFileDescriptors in a map keyed by random UUID strings, so a caller can hold a
 * raw fd and later close the original by id. open duplicates the descriptor, stores the original
 * and returns the detached duplicate's fd with the id as JSON; close takes the id back out and
 * closes the stored descriptor, with or without an error message. Each id can be closed only once.
 */
package com.torvidex.flutter_hbb

import android.os.ParcelFileDescriptor

import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import org.json.JSONException
import org.json.JSONObject

internal class DocumentDescriptors {
    private val descriptors = ConcurrentHashMap<String, ParcelFileDescriptor>()

    @Throws(IOException::class, JSONException::class)
    fun open(descriptor: ParcelFileDescriptor): JSONObject {
        val descriptorId = UUID.randomUUID().toString()
        try {
            // The detached raw fd now belongs to the caller, while the original stays in the map
            // until close.
            val duplicate = ParcelFileDescriptor.dup(descriptor.fileDescriptor)
            descriptors[descriptorId] = descriptor
            return JSONObject()
                .put("fd", duplicate.detachFd())
                .put("descriptor", descriptorId)
        } catch (error: Exception) {
            // Undoes the map entry if building the JSON fails after storing.
            descriptors.remove(descriptorId)
            try {
                descriptor.closeWithError(error.message ?: "Unable to open document")
            } catch (closeError: Exception) {
                error.addSuppressed(closeError)
            }
            throw error
        }
    }

    @Throws(IOException::class, JSONException::class)
    fun close(request: JSONObject): Boolean {
        // A second close with the same id finds nothing and throws.
        val descriptor = descriptors.remove(request.getString("descriptor"))
            ?: throw IOException("Document descriptor was already closed")
        val error = request.optString("error", "")
        if (error.isNotEmpty()) {
            descriptor.closeWithError(error)
        } else {
            // use closes the descriptor even if checkError throws.
            descriptor.use { owned -> if (owned.canDetectErrors()) owned.checkError() }
        }
        return true
    }
}
