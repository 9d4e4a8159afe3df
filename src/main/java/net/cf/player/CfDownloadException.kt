/*
 * An IOException carrying a DownloadFailure, which classify then returns unchanged.
 */
package net.cf.player

import java.io.IOException

class CfDownloadException(val failure: DownloadFailure, cause: Throwable? = null) : IOException(
    "download ${failure.kind.wire}:${failure.cause}:${failure.httpStatus}",
    cause,
)
