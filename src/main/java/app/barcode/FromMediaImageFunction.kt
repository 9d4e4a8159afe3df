/*
 * Wraps ML Kit's InputImage.fromMediaImage as a two-argument function. The first argument must be
 * an android.media.Image, and the second a Number whose int value gives the rotation in degrees.
 * FROM_MEDIA_IMAGE is the shared instance.
 */
package app.barcode

import android.media.Image
import com.google.mlkit.vision.common.InputImage
import functions.AsyncAction

class FromMediaImageFunction(arity: Int, owner: Class<*>, name: String, signature: String, flags: Int) :
    kotlin.jvm.internal.h(arity, owner, name, signature, flags), AsyncAction {

    override fun invoke(image: Any?, rotation: Any?): Any =
        InputImage.fromMediaImage(image as Image, (rotation as Number).toInt())

    companion object {
        @JvmField
        val FROM_MEDIA_IMAGE = FromMediaImageFunction(
            2,
            InputImage::class.java,
            "fromMediaImage",
            "fromMediaImage(Landroid/media/Image;I)Lcom/google/mlkit/vision/common/InputImage;",
            0,
        )
    }
}
