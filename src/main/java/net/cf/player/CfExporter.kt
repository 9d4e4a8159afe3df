/*
 * Copies a finished file into the public Downloads collection through MediaStore, on the volume of
 * the chosen storage location, and reports the copied share in percent. The URI it returns is what
 * delete and exists take. From Android 10 the entry stays pending until the copy is complete; a
 * failed copy removes it again.
 */
package net.cf.player

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.BaseColumns
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object CfExporter {
    suspend fun export(
        context: Context,
        sourcePath: String,
        fileName: String,
        comment: String?,
        onProgress: (Double) -> Unit,
    ): String = withContext(Dispatchers.IO) {
        val source = File(sourcePath)
        if (!source.isFile) throw FlutterError("not_found", "File not found", null)
        val total = source.length()
        if (CfStorage.publicFreeBytes(context) < total) throw FlutterError("no_space", "Not enough free space", null)
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substringAfterLast('.', "").lowercase())
            ?.let { values.put(MediaStore.MediaColumns.MIME_TYPE, it) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            values.put(MediaStore.MediaColumns.IS_PENDING, 1)
            if (comment != null) values.put(MediaStore.DownloadColumns.DESCRIPTION, comment)
        } else {
            // Before Android 10 the files table needs the path the entry stands for.
            val directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            directory.mkdirs()
            values.put(MediaStore.MediaColumns.DATA, File(directory, fileName).path)
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(CfStorage.publicDownloadsUri(context), values)
            ?: throw FlutterError("failed", "Cannot create the public file", null)
        try {
            resolver.openOutputStream(uri)?.use { output ->
                source.inputStream().use { input ->
                    var copied = 0L
                    var lastPercent = -1
                    val buffer = ByteArray(1 shl 20)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        copied += n
                        // Sent only when the whole percent changes, as CfStorage.copyTo does.
                        val percent = ((copied * 100) / total).toInt()
                        if (percent != lastPercent) {
                            lastPercent = percent
                            onProgress(percent.toDouble())
                        }
                    }
                }
            } ?: throw FlutterError("failed", "Cannot open the public file", null)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
            }
        } catch (e: Throwable) {
            resolver.delete(uri, null, null)
            throw e as? FlutterError ?: FlutterError("failed", e.message, null)
        }
        uri.toString()
    }

    fun delete(context: Context, uri: String): Boolean =
        runCatching { context.contentResolver.delete(Uri.parse(uri), null, null) > 0 }.getOrDefault(false)

    fun exists(context: Context, uri: String): Boolean = runCatching {
        context.contentResolver.query(Uri.parse(uri), arrayOf(BaseColumns._ID), null, null, null)
            ?.use { it.moveToFirst() } ?: false
    }.getOrDefault(false)
}
