/*
 * Writes big-endian integers into a byte array at the given offset, the counterpart of
 * NumberDeserializer.
 */
package com.quametix.client.photon

object NumberSerializer {

    fun writeInt(value: Int, target: ByteArray, offset: Int) {
        target[offset] = (value ushr 24).toByte()
        target[offset + 1] = (value ushr 16).toByte()
        target[offset + 2] = (value ushr 8).toByte()
        target[offset + 3] = value.toByte()
    }
}
