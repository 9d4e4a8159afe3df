/*
 * Accepts a feature that is not type 1, or whose bounds have zero width or zero height.
 */
package app.windowfeatures

import androidx.window.sidecar.SidecarDisplayFeature
import kotlin.jvm.internal.j_2
import n9.l_2

object NonFoldOrEmptyFilter : j_2<Any>(1), l_2 {

    fun matches(feature: SidecarDisplayFeature): Boolean {
        return feature.type != 1 || feature.rect.width() == 0 || feature.rect.height() == 0
    }

    override fun invoke(p1: Any?): Any {
        return this.matches(p1 as SidecarDisplayFeature)
    }
}
