/*
 * Reads big-endian integers from a byte array starting at the given offset.
 */
package com.quametix.client.photon

object NumberDeserializer {

    fun readInt(source: ByteArray, offset: Int): Int {
        return ((source[offset].toInt() and 0xFF) shl 24) or
                ((source[offset + 1].toInt() and 0xFF) shl 16) or
                ((source[offset + 2].toInt() and 0xFF) shl 8) or
                (source[offset + 3].toInt() and 0xFF)
    }

    fun readShort(source: ByteArray, offset: Int): Short {
        // Each byte is masked with 0xFF to stop sign extension. For example, bytes 0xFF 0xFE give
        // 0xFFFE, which toShort turns into -2.
        return (((source[offset].toInt() and 0xFF) shl 8) or (source[offset + 1].toInt() and 0xFF)).toShort()
    }
}
