/*
 * Runs the system document picker from a suspending call and copies the chosen file into the app's
 * files directory, returning the new path and the provider's display name. pick stores its
 * caller's continuation in the shared pending field and launches the picker; onActivityResult,
 * driven by the host activity, takes that continuation and resumes it with the URI or null.
 * pickSubtitle and pickFont then run copy or copyFont on the IO dispatcher. Only one pick can be
 * outstanding at a time, and cancelPending releases a waiting caller with null.
 */
package net.cf.player

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import io.flutter.plugin.common.PluginRegistry

/**
 * Lets the user pick subtitle and font files through the system document
 * picker and copies them into app storage, so Dart can read them by plain
 * filesystem path instead of a `content://` URI.
 */

object CfFilePicker : PluginRegistry.ActivityResultListener
{

    // Cap of 5 * 1024 * 1024 = 5,242,880 bytes for subtitles, checked against both the provider's
    // reported size and the copied file's length.
    private const val MAX_BYTES = 5 * 1024 * 1024L

    // Font cap of 31,457,280 bytes, applied the same two ways by copyFont.
    private const val MAX_FONT_BYTES = 30 * 1024 * 1024L

    // Tags the picker launch so onActivityResult can tell this result apart from others delivered
    // to the same activity.
    private const val REQUEST_CODE = 7401

    // Holds the suspended caller of pick between launch and result. Non-null means a picker is
    // open, and whoever resumes it must clear it, or every later pick returns null.
    private var pending: Continuation<Uri?>? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
    {
        // Results for other request codes are left to other handlers by returning false.
        if(requestCode != REQUEST_CODE) return false
        // A matching result with nothing waiting, such as one that arrives after cancelPending, is
        // still reported as handled.
        val continuation = pending ?: return true
        // Cleared before resuming so the resumed coroutine can call pick again straight away.
        pending = null
        // A cancelled picker and an empty intent both yield null, which the pick callers treat as
        // no selection.
        val uri = if(resultCode == Activity.RESULT_OK && data != null) data.data else null
        continuation.resume(uri)
        return true
    }

    /**
     * Launches the system document picker and suspends for the chosen URI.
     *
     * While [pending] is set, additional calls return null immediately so a
     * second picker is not started.
     *
     * @param activity Host activity that receives the picker result.
     * @return The picked URI, or `null` if cancelled, unavailable or already picking.
     */
    private suspend fun pick(activity: Activity?): Uri?
    {
        if(activity == null || pending != null) return null
        return suspendCoroutine { continuation ->
            pending = continuation
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION)
            try
            {
                activity.startActivityForResult(intent, REQUEST_CODE)
            }
            catch(e: Exception)
            {
                // If the launch throws, clearing pending and resuming with null keeps the caller
                // from hanging and later picks from being refused.
                pending = null
                continuation.resume(null)
            }
        }
    }

    /** Resolves any in-flight pick with `null` and clears [pending]. */
    fun cancelPending()
    {
        // A second call finds pending already null and does nothing.
        pending?.resume(null)
        pending = null
    }

    /**
     * Copies the subtitle file at [uri] into the app's files directory.
     *
     * @param context Context used to read the URI and locate the files directory.
     * @param uri The content URI granted by the document provider.
     * @return Path of the copied file plus the picked file's display name.
     * @throws FlutterError If the file exceeds the size cap or cannot be opened.
     */
    internal fun copy(context: Context, uri: Uri): PickedFileMessage
    {
        val resolver = context.contentResolver
        var displayName = "subtitle.srt"
        // -1 stands for an unknown size and passes the early check below; the length check after
        // copying still enforces the cap.
        var reportedSize = -1L
        resolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
            null,
            null,
            null
        )?.use { cursor ->
            if(cursor.moveToFirst())
            {
                displayName = cursor.getString(0) ?: displayName
                if(!cursor.isNull(1)) reportedSize = cursor.getLong(1)
            }
        }
        // When the provider reports a size, an oversized file is rejected before any bytes are
        // copied.
        if(reportedSize > MAX_BYTES) throw FlutterError("too_large", "Not a subtitle file", null)

        val directory = File(context.filesDir, "subtitles/picked").apply { mkdirs() }
        // Keeps the text after the last dot, or srt when there is no dot. For example,
        // Movie.EN.ASS gives ass, and takeLast(4) below trims clip.subtitle to itle.
        val sanitized = displayName.substringAfterLast('.', "srt").lowercase()
        // Naming by current milliseconds keeps picks that share a display name from overwriting
        // each other.
        val destination = File(directory, "${System.currentTimeMillis()}.${sanitized.takeLast(4)}")
        // The Elvis throws only when openInputStream returns null, because use otherwise returns
        // copyTo's byte count.
        resolver.openInputStream(uri)?.use { input ->
            destination.outputStream().use { output -> input.copyTo(output) }
        } ?: throw FlutterError("failed", "Cannot open the file", null)
        // The real length guards against a missing or wrong reported size, and the oversized copy
        // is deleted before throwing.
        if(destination.length() > MAX_BYTES)
        {
            destination.delete()
            throw FlutterError("too_large", "Not a subtitle file", null)
        }
        return PickedFileMessage(destination.path, displayName)
    }

    /**
     * Copies the font file at [uri] into the app's files directory and names it
     * after its detected type.
     *
     * @param context Context used to read the URI and locate the files directory.
     * @param uri The content URI granted by the document provider.
     * @return Path of the copied font plus the picked file's display name.
     * @throws FlutterError If the file exceeds the size cap, is not TTF/OTF, or copying fails.
     */
    internal fun copyFont(context: Context, uri: Uri): PickedFileMessage
    {
        val resolver = context.contentResolver
        var displayName = "font.ttf"
        var reportedSize = -1L
        resolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
            null,
            null,
            null
        )?.use { cursor ->
            if(cursor.moveToFirst())
            {
                displayName = cursor.getString(0) ?: displayName
                if(!cursor.isNull(1)) reportedSize = cursor.getLong(1)
            }
        }
        if(reportedSize > MAX_FONT_BYTES) throw FlutterError("too_large", "Font file is too large", null)

        val directory = File(context.filesDir, "fonts/picked").apply { mkdirs() }
        // The file is written under a .tmp name first because its final extension depends on its
        // content.
        val temporary = File(directory, "${System.currentTimeMillis()}.tmp")
        resolver.openInputStream(uri)?.use { input ->
            temporary.outputStream().use { output -> input.copyTo(output) }
        } ?: throw FlutterError("failed", "Cannot open the file", null)
        if(temporary.length() > MAX_FONT_BYTES)
        {
            temporary.delete()
            throw FlutterError("too_large", "Font file is too large", null)
        }

        // TrueType starts with 0x00010000 or "true", OpenType CFF with "OTTO".
        val head = ByteArray(4)
        // A file shorter than four bytes gives a count below 4 (-1 when empty), which the first
        // branch rejects.
        val read = temporary.inputStream().use { input -> input.read(head) }
        // Any unrecognized header leaves extension null, which deletes the temporary file and
        // throws not_font.
        val extension = when
        {
            read < 4 -> null
            head.contentEquals(byteArrayOf(0, 1, 0, 0)) -> "ttf"
            String(head, Charsets.UTF_8) == "true" -> "ttf"
            String(head, Charsets.UTF_8) == "OTTO" -> "otf"
            else -> null
        } ?: run { temporary.delete(); throw FlutterError("not_font", "Not a TTF or OTF font", null) }

        // Reuses the timestamp, so <millis>.tmp becomes <millis>.otf in the same directory.
        val baseName = temporary.name.substringBeforeLast(".")
        val destination = File(directory, "$baseName.$extension")
        // If the rename fails, the temporary copy is removed so no .tmp file is left behind.
        if(!temporary.renameTo(destination))
        {
            temporary.delete()
            throw FlutterError("failed", "Cannot save the font", null)
        }
        return PickedFileMessage(destination.path, displayName)
    }

    /**
     * Presents the system picker for subtitle files and copies the chosen file.
     *
     * @param activity Host activity that receives the system picker result.
     * @param context Application context used to read and store the copied file.
     * @return Picked file path and display name, or `null` if cancelled.
     */
    suspend fun pickSubtitle(activity: Activity?, context: Context): PickedFileMessage?
    {
        // A null URI covers a cancelled picker, a missing activity and a pick already running, and
        // each returns null without copying.
        val uri = pick(activity) ?: return null
        // The copy is blocking stream and file I/O, so it runs on the IO dispatcher, and a
        // FlutterError thrown there propagates to the caller.
        return withContext(Dispatchers.IO) { copy(context, uri) }
    }

    /**
     * Presents the system picker for font files and copies the chosen font.
     *
     * @param activity Host activity that receives the system picker result.
     * @param context Application context used to read and store the copied font.
     * @return Picked font path and display name, or `null` if cancelled.
     */
    suspend fun pickFont(activity: Activity?, context: Context): PickedFileMessage?
    {
        // Follows the same flow as pickSubtitle, but uses the font size cap and header check of
        // copyFont.
        val uri = pick(activity) ?: return null
        return withContext(Dispatchers.IO) { copyFont(context, uri) }
    }
}
