/*
 * Accepts a Sidecar display feature whose bounds start at left 0 or at top 0.
 */
package app.windowfeatures

import androidx.window.sidecar.SidecarDisplayFeature
import kotlin.jvm.internal.j_2
import n9.l_2

object OriginEdgeFilter : j_2<Any>(1), l_2 {

    fun matches(feature: SidecarDisplayFeature): Boolean {
        return feature.rect.left == 0 || feature.rect.top == 0
    }

    override fun invoke(p1: Any?): Any {
        return this.matches(p1 as SidecarDisplayFeature)
    }
}
