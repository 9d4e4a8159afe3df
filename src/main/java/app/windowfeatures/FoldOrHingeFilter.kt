/*
 * Accepts a Sidecar display feature whose type is 1 or 2, the library's fold and hinge constants.
 */
package app.windowfeatures

import androidx.window.sidecar.SidecarDisplayFeature
import kotlin.jvm.internal.j_2
import n9.l_2

object FoldOrHingeFilter : j_2<Any>(1), l_2 {

    fun matches(feature: SidecarDisplayFeature): Boolean {
        return feature.type == 1 || feature.type == 2
    }

    override fun invoke(p1: Any?): Any {
        return this.matches(p1 as SidecarDisplayFeature)
    }
}
