/*
 * Rebuilds the transport payload of a fragmented IPv4 datagram from fragments that arrive in any
 * order. Fragments are grouped by source, destination, identification and protocol. Each group
 * stores its pieces by byte offset until one piece with the more-fragments flag clear fixes the
 * total length. Every call first drops groups idle longer than the timeout, then adds the new
 * piece. It returns the joined payload once the pieces cover zero up to that length without gaps
 * or overlaps.
 */
package com.quametix.client.vpn

/**
 * IPv4 fragment reassembly.
 */
class IpFragmentReassembler {

    private val assemblies = LinkedHashMap<FragmentKey, FragmentAssembly>()

    fun addFragment(
        srcIp: Int,
        dstIp: Int,
        identification: Int,
        protocol: Int,
        fragmentOffset: Int,
        moreFragments: Boolean,
        data: ByteArray,
        dataOffset: Int,
        dataLength: Int
    ): ByteArray? {
        // Rejects empty pieces and any piece that would end past 65535; for example, offset 65528
        // with 8 bytes ends at 65536 and is dropped.
        if (dataLength <= 0 || fragmentOffset < 0 || fragmentOffset + dataLength > 65535) {
            return null
        }
        val now = System.currentTimeMillis()
        purgeExpired(now)

        val key = FragmentKey(srcIp, dstIp, identification, protocol)
        val assembly = assemblies.getOrPut(key) {
            // Drop the oldest assembly when the table is full
            if (assemblies.size >= MAX_ASSEMBLIES) {
                // The map keeps insertion order, so the first key is the group created earliest,
                // not the one touched least recently.
                assemblies.keys.firstOrNull()?.let { assemblies.remove(it) }
            }
            FragmentAssembly()
        }
        assembly.lastUpdatedMs = now
        // The bytes are copied because the caller's buffer is reused; a second piece at the same
        // offset replaces the first.
        assembly.parts[fragmentOffset] = ByteArray(dataLength).also { System.arraycopy(data, dataOffset, it, 0, dataLength) }
        if (!moreFragments) {
            assembly.expectedTotalLength = fragmentOffset + dataLength
        }

        val total = assembly.expectedTotalLength ?: return null
        val sortedOffsets = assembly.parts.keys.sorted()
        var expectedOffset = 0
        for (offset in sortedOffsets) {
            // Any gap or overlap ends the check; for example, pieces at 0 (1480 bytes) and 1480
            // (520 bytes) with total 2000 pass, but a lone piece at 1480 does not.
            if (offset != expectedOffset) return null
            expectedOffset += assembly.parts[offset]!!.size
        }
        if (expectedOffset != total) return null

        assemblies.remove(key)
        val out = ByteArray(total)
        for (offset in sortedOffsets) {
            val part = assembly.parts[offset]!!
            System.arraycopy(part, 0, out, offset, part.size)
        }
        return out
    }

    private fun purgeExpired(nowMs: Long) {
        val iterator = assemblies.entries.iterator()
        while (iterator.hasNext()) {
            val (_, asm) = iterator.next()
            if (nowMs - asm.lastUpdatedMs > FRAGMENT_TIMEOUT_MS) {
                iterator.remove()
            }
        }
    }

    private data class FragmentKey(
        val srcIp: Int,
        val dstIp: Int,
        val id: Int,
        val protocol: Int
    )

    private class FragmentAssembly {
        var expectedTotalLength: Int? = null
        val parts = LinkedHashMap<Int, ByteArray>()
        /**
         * Overwritten on every added piece, so expiry counts from the latest fragment, not the
         * first.
         */
        var lastUpdatedMs: Long = System.currentTimeMillis()
    }

    companion object {
        private const val MAX_ASSEMBLIES = 64
        private const val FRAGMENT_TIMEOUT_MS = 5_000L
    }
}
