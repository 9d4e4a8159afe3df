/*
 * One object serves two unrelated callbacks, and its four fields are cast to different types
 * depending on which method runs. As a failure listener, it releases the scan's processing flag
 * and reports the error message. For d, it builds one list entry per format of a track group and
 * marks whether each format fits a pixel limit.
 */
package app.barcode

import android.graphics.Point
import app.camera.ListUtils
import app.camera.Settings2
import kotlin.jvm.internal.q_2
import preview.PreviewHolder
import tasks.OnFailureListener
import tracks.ResultBox
import java.io.Serializable
import java.util.concurrent.atomic.AtomicBoolean

class ScanFailureHandler(
    @JvmField val owner: Any?,
    @JvmField val label: Serializable?,
    @JvmField val payload: Serializable?,
    @JvmField val extra: Any?,
) : OnFailureListener, androidx.media3.exoplayer.trackselection.q_2 {

    override fun d(rendererIndex: Int, group: ResultBox, supports: IntArray): Settings2 {
        val parameters = owner as androidx.media3.exoplayer.trackselection.k_2
        val preference = label as String?
        val perRendererValues = payload as IntArray
        val viewport = extra as Point?
        val rendererValue = perRendererValues[rendererIndex]
        // The limit is computed from the viewport size when extra is non-null, and otherwise from
        // parameters.i and parameters.j.
        val maxPixels = androidx.media3.exoplayer.trackselection.t_2.`_access$4100`(
            group,
            if (viewport != null) viewport.x else parameters.i,
            if (viewport != null) viewport.y else parameters.j,
            parameters.l,
        )
        val builder = ListUtils.builder()
        for (index in 0 until group.length) {
            val format = group.formats[index]
            val width = format.width
            // A width or height of -1 makes the pixel count -1, while a 1920x1080 format gives
            // 2073600.
            val pixelCount = if (width != -1 && format.height != -1) width * format.height else -1
            // Formats of unknown size only pass when there is no pixel limit.
            val withinLimit = maxPixels == Int.MAX_VALUE || pixelCount != -1 && pixelCount <= maxPixels
            builder.add(
                androidx.media3.exoplayer.trackselection.s_2(
                    rendererIndex,
                    group,
                    index,
                    parameters,
                    supports[index],
                    preference,
                    rendererValue,
                    withinLimit,
                )
            )
        }
        return builder.build()
    }

    override fun onFailure(e: Exception) {
        val session = owner as ScanSession
        // The flag is released before errorCallback runs, in the same order as in
        // BarcodeListCallback.
        ScanSession.finishProcessing(label as AtomicBoolean, payload as q_2, extra as PreviewHolder)
        session.errorCallback(e.localizedMessage ?: e.toString())
    }
}
