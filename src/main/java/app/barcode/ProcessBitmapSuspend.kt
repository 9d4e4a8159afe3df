/*
 * Turns the frame behind a barcode result into a rotated JPEG and hands the bytes and final size
 * to resultCallback. The frame is the X value of continuation or, when that is null, a capture
 * from the preview. Whatever happens, both bitmaps are recycled and the processing flag is
 * released in finally.
 */
package app.barcode

import android.graphics.Bitmap
import android.graphics.Matrix
import camera.CameraInfoImpl
import imaging.BitmapProcessor
import imaging.PreviewCapture
import kotlin.jvm.internal.q_2
import preview.PreviewHolder
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicBoolean

suspend fun processBitmapSuspend(
    continuation: q_2,
    callbackHolder: PreviewHolder,
    session: ScanSession,
    barcodePairs: ArrayList<Any?>,
    isProcessing: AtomicBoolean,
) {
    var original: Bitmap? = null
    var processed: Bitmap? = null
    try {
        original = continuation.X as Bitmap? ?: PreviewCapture.capture(callbackHolder)

        // Defaults to 90 degrees, so a 640x480 frame rotated by 90 comes out as 480x640.
        val rotationDegrees = (session.rotationProvider?.cameraInfo() as CameraInfoImpl?)
            ?.let { it.delegate.sensorRotationDegrees() } ?: 90
        val matrix = Matrix().apply { postRotate(rotationDegrees.toFloat()) }
        processed = Bitmap.createBitmap(original!!, 0, 0, original.width, original.height, matrix, true)

        val bitmapCopy = if (session.copyBitmap) {
            BitmapProcessor.process(processed!!).also { processed?.recycle() }
        } else {
            processed
        }
        processed = bitmapCopy

        val baos = ByteArrayOutputStream()
        bitmapCopy!!.compress(Bitmap.CompressFormat.JPEG, 80, baos)
        val jpeg = baos.toByteArray()

        session.resultCallback.onResult(barcodePairs, jpeg, bitmapCopy.width, bitmapCopy.height)
    } catch (e: Exception) {
        session.errorCallback(e.localizedMessage ?: e.toString())
    } finally {
        // At 0 degrees, createBitmap may return the source bitmap itself, so the isRecycled checks
        // prevent recycling the same bitmap twice.
        if (processed != null && !processed.isRecycled) processed.recycle()
        if (original != null && !original.isRecycled) original.recycle()
        ScanSession.finishProcessing(isProcessing, continuation, callbackHolder)
    }
}
