/*
 * Length is end minus start, so 100 to 250 gives 150.
 */
package net.cf.player

// One continuous span of the source file, start inclusive, end exclusive.
data class ByteRange(val start: Long, val end: Long) {
    val length: Long get() = end - start
}
