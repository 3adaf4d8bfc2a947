/*
 * Computes a bitwise CRC-32 with the reflected polynomial 0xEDB88320, starting from all ones, over
 * the first length bytes.
 */
package com.quametix.client.photon

object CrcCalculator {
    private const val POLYNOMIAL = 0xEDB88320L

    /**
     * No final inversion is applied. A length of zero or less returns 0xFFFFFFFF without reading
     * the array.
     */
    fun calculate(bytes: ByteArray, length: Int): Long {
        var crc = 0xFFFFFFFFL
        if (length > 0) {
            var index = 0
            do {
                crc = crc xor (bytes[index].toLong() and 0xFF)
                var bit = 0
                do {
                    crc = if ((crc and 1L) != 0L) {
                        (crc shr 1) xor POLYNOMIAL
                    } else {
                        crc shr 1
                    }
                    bit++
                } while (bit < 8)
                index++
            } while (index < length)
        }
        return crc and 0xFFFFFFFFL
    }
}
