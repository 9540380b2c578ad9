// Stand-in for Dropbox's file storage, for runs and tests only: Dropbox's servers can't be reached
// here. The real SDK talks to it as its transport (a DbxRequestConfig built with this
// HttpRequestor). It serves the two calls the app makes, upload with overwrite and download, from a
// folder on this machine; a path never uploaded answers with Dropbox's not_found error.
package com.sydedor.breakerpanel.stubs

import com.dropbox.core.http.HttpRequestor

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class DropboxFolder(private val folder: File) : HttpRequestor() {

    override fun doGet(url: String, headers: Iterable<Header>): Response = throw UnsupportedOperationException(url)

    override fun startPut(url: String, headers: Iterable<Header>): Uploader = throw UnsupportedOperationException(url)

    override fun startPost(url: String, headers: Iterable<Header>): Uploader {
        val arg = headers.first { it.key == "Dropbox-API-Arg" }.value
        val path = Regex("\"path\"\\s*:\\s*\"([^\"]+)\"").find(arg)!!.groupValues[1]
        val file = File(folder, path)
        val body = ByteArrayOutputStream()
        return object : Uploader() {
            override fun getBody(): OutputStream = body
            override fun close() {}
            override fun abort() {}
            override fun finish(): Response = when {
                url.endsWith("/2/files/upload") -> {
                    file.parentFile.mkdirs()
                    file.writeBytes(body.toByteArray())
                    Response(200, ByteArrayInputStream(metadata(file).toByteArray()), emptyMap<String, List<String>>())
                }
                url.endsWith("/2/files/download") && file.isFile ->
                    Response(200, ByteArrayInputStream(file.readBytes()), mapOf("Dropbox-API-Result" to listOf(metadata(file))))
                url.endsWith("/2/files/download") -> Response(409, ByteArrayInputStream(
                    ("{\"error_summary\": \"path/not_found/\", \"error\": {\".tag\": \"path\", \"path\": {\".tag\": \"not_found\"}}}")
                        .toByteArray()), emptyMap<String, List<String>>())
                else -> throw UnsupportedOperationException(url)
            }
        }
    }

    private fun metadata(file: File): String {
        val time = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(file.lastModified()))
        val rev = "%012x".format(file.lastModified())
        return "{\"name\": \"${file.name}\", \"id\": \"id:${file.name}\", \"client_modified\": \"$time\", " +
            "\"server_modified\": \"$time\", \"rev\": \"$rev\", \"size\": ${file.length()}}"
    }
}
