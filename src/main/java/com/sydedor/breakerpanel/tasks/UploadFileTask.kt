/*
 * Uploads a local file to the Dropbox path made of a slash and its name, overwriting any file
 * there, on a background thread. doInBackground keeps any exception and returns null;
 * onPostExecute, on the main thread, sends null to onError with that exception and anything else
 * to onUploadComplete.
 */
package com.sydedor.breakerpanel.tasks

import android.os.AsyncTask

import com.dropbox.core.v2.DbxClientV2
import com.dropbox.core.v2.files.FileMetadata
import com.dropbox.core.v2.files.WriteMode

import java.io.File
import java.io.FileInputStream

/**
 * Puts the file into Dropbox under its own name, overwriting what is there, off the main thread.
 */
class UploadFileTask(
    private val dbxClient: DbxClientV2,
    private val file: File,
    private val callback: Callback
) : AsyncTask<Void, Void, FileMetadata>() {

    private var exception: Exception? = null

    interface Callback {
        fun onUploadComplete(result: FileMetadata)
        fun onError(e: Exception?)
    }

    override fun doInBackground(vararg params: Void?): FileMetadata? = try {
        // use closes the stream whether or not the upload throws.
        FileInputStream(file).use {
            dbxClient.files().uploadBuilder("/" + file.name).withMode(WriteMode.OVERWRITE).uploadAndFinish(it)
        }
    } catch (e: Exception) {
        exception = e
        null
    }

    override fun onPostExecute(result: FileMetadata?) {
        if (result == null) callback.onError(exception) else callback.onUploadComplete(result)
    }
}
