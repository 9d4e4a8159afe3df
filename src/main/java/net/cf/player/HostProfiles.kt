/*
 * Remembers per host whether the last byte-zero probe was answered with a range, and how many
 * connections a segmented download may open before the host throttles. The history is read from
 * the Store once and written back as a whole, as string pairs, after every change.
 */
package net.cf.player

/** Per-host range support and connection history, kept across runs through a [Store]. */
class HostProfiles(private val store: Store) {

    /** Where the profiles live between runs: one string per key. */
    interface Store {
        fun load(): Map<String, String>

        fun save(map: Map<String, String>)
    }

    private val entries = HashMap(store.load())

    /** What the last probe of [host] saw; null when it was never probed. */
    @Synchronized
    fun rangeSupported(host: String): Boolean? = entries[host + RANGE]?.toBooleanStrictOrNull()

    @Synchronized
    fun recordRange(host: String, supported: Boolean) = put(host + RANGE, supported.toString())

    /** The most connections [host] took without throttling; null when it never throttled. */
    @Synchronized
    fun safeConnections(host: String): Int? = entries[host + SAFE]?.toIntOrNull()

    /**
     * [host] throttled with [connections] running: one fewer is safe from now on, at least 1. A
     * lower count recorded earlier stays, so the history only narrows.
     */
    @Synchronized
    fun recordThrottle(host: String, connections: Int) {
        val safe = (connections - 1).coerceAtLeast(1)
        put(host + SAFE, minOf(safe, safeConnections(host) ?: safe).toString())
    }

    private fun put(key: String, value: String) {
        if (entries.put(key, value) != value) store.save(HashMap(entries))
    }

    private companion object {
        const val RANGE = "|range"
        const val SAFE = "|safe"
    }
}
