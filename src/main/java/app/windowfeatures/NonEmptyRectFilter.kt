/*
 * Accepts a Sidecar display feature whose bounds have a nonzero width or a nonzero height.
 */
package app.windowfeatures

import androidx.window.sidecar.SidecarDisplayFeature
import kotlin.jvm.internal.j_2
import n9.l_2

object NonEmptyRectFilter : j_2<Any>(1), l_2 {

    fun matches(feature: SidecarDisplayFeature): Boolean {
        return feature.rect.width() != 0 || feature.rect.height() != 0
    }

    override fun invoke(p1: Any?): Any {
        return this.matches(p1 as SidecarDisplayFeature)
    }
}
