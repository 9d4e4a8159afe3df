package app.compat

import android.content.pm.PackageInfo

/** API 28+ package version reads, called behind an SDK check. */
object PackageVersionHelper {
    fun longVersionCode(info: PackageInfo): Long = info.longVersionCode
}
