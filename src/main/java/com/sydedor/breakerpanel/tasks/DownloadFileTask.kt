package com.sydedor.breakerpanel.tasks

import android.content.Context
import android.os.AsyncTask

import com.dropbox.core.v2.DbxClientV2

import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Writes the Dropbox file of the same name back into the given file, off the main thread.
 */
class DownloadFileTask(
    context: Context,
    private val dbxClient: DbxClientV2,
    private val file: File,
    private val callback: Callback
) : AsyncTask<Void, Void, File>() {

    private var exception: Exception? = null

    interface Callback {
        fun onDownloadComplete(result: File)
        fun onError(e: Exception)
    }

    override fun doInBackground(vararg params: Void?): File? = try {
        // Read whole before the file is touched, so a failed download leaves it as it was.
        val bytes = ByteArrayOutputStream()
        dbxClient.files().download("/" + file.name).download(bytes)
        file.writeBytes(bytes.toByteArray())
        file
    } catch (e: Exception) {
        exception = e
        null
    }

    override fun onPostExecute(result: File?) {
        if (result == null) callback.onError(exception!!) else callback.onDownloadComplete(result)
    }
}
