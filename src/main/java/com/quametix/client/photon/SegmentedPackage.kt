/*
 * Holds a totalLength-byte payload buffer, a per-fragment BitSet sized at least one, and a mutable
 * written-byte count.
 */
package com.quametix.client.photon

import java.util.BitSet

class SegmentedPackage(totalLength: Int, fragmentCount: Int) {
    val totalLength: Int = totalLength
    val totalPayload: ByteArray = ByteArray(totalLength)
    val fragmentCount: Int = fragmentCount
    val receivedFragments: BitSet = BitSet(fragmentCount.coerceAtLeast(1))
    var bytesWritten: Int = 0
}
