/*
 * Handles one list of ML Kit barcodes for a scan session and hands matching results to the
 * session's resultCallback. In NO_DUPLICATES mode, a frame whose distinct raw values equal the
 * previous ones is dropped. Otherwise, barcodes that pass the session filter are converted and
 * delivered in one of two ways: directly with the frame size, or through processBitmapSuspend,
 * which adds a JPEG and releases the flag itself. Every early return and every exception caught
 * inside the try releases the processing flag through ScanSession.finishProcessing, and exceptions
 * are also reported through errorCallback.
 */
package app.barcode

import app.dispatch2.DefaultDispatcher
import camera.CameraInfoImpl
import collections.CollectionHelpers
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import coroutines.ChannelCloser
import coroutines.CoroutineBuilders
import coroutines.DispatcherHolder
import functions.PipModeListener
import kotlin.jvm.internal.q_2
import options.ScanMode
import preview.PreviewHolder
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Processes ML Kit barcode results: session filter, NO_DUPLICATES, resultCallback dispatch.
 */
class BarcodeListCallback(
    @JvmField val session: ScanSession,
    @JvmField val callbackHolder: PreviewHolder,
    @JvmField val image: InputImage,
    @JvmField val isProcessing: AtomicBoolean,
    @JvmField val finished: q_2,
) : PipModeListener {

    override fun invoke(p1: Any?): Any? {
        val barcodes = p1 as List<Barcode>
        try {
            if (session.mode == ScanMode.NO_DUPLICATES) {
                val filtered = barcodes.mapNotNull { it.rawValue }
                val distinct = CollectionHelpers.distinct(filtered)
                if (distinct == session.lastResults) {
                    ScanSession.finishProcessing(isProcessing, finished, callbackHolder)
                    return Unit
                }
                // An empty result never replaces lastResults, so a frame with no readable values
                // does not reset suppression: after [A, B] and then an empty frame, another [A, B]
                // is still dropped.
                if (distinct.isNotEmpty()) {
                    session.lastResults = distinct
                }
            }

            val barcodePairs = ArrayList<Any?>()
            for (barcode in barcodes) {
                // A null filter lets every barcode through.
                val filter = session.filter
                if (filter == null) {
                    barcodePairs.add(BarcodeMapper.convert(barcode))
                    continue
                }
                if (ScanSession.matchesFilter(filter, barcode, callbackHolder)) {
                    barcodePairs.add(BarcodeMapper.convert(barcode))
                }
            }

            // Nothing passed the filter, so no callback is made for this frame.
            if (barcodePairs.isEmpty()) {
                ScanSession.finishProcessing(isProcessing, finished, callbackHolder)
                return Unit
            }

            val rotationDegrees = (session.rotationProvider?.cameraInfo() as CameraInfoImpl?)?.rotationDegrees() ?: 0
            // True for 0 or 180 degrees. At 90 or 270 the width and height are swapped below, so a
            // 640x480 image is reported as 480x640.
            val isRotated = rotationDegrees % 180 == 0

            if (session.useCoroutine) {
                val defaultDispatcher = DispatcherHolder.defaultDispatcher
                // The coroutine releases the processing flag itself once the image is handled.
                CoroutineBuilders.launch(ChannelCloser.create(DefaultDispatcher.instance)) {
                    processBitmapSuspend(finished, callbackHolder, session, barcodePairs, isProcessing)
                }
                return Unit
            }

            try {
                val currentWidth = if (isRotated) image.width else image.height
                val currentHeight = if (isRotated) image.height else image.width
                // The synchronous path sends no image bytes, only the barcodes and the oriented
                // frame size. The finally below releases the flag even if onResult throws.
                session.resultCallback.onResult(
                    barcodePairs,
                    null,
                    currentWidth,
                    currentHeight,
                )
            } finally {
                ScanSession.finishProcessing(isProcessing, finished, callbackHolder)
            }
        } catch (e: Exception) {
            ScanSession.finishProcessing(isProcessing, finished, callbackHolder)
            session.errorCallback(e.localizedMessage ?: e.toString())
        }
        return Unit
    }
}
