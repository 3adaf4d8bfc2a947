/*
 * Fetches a proof-of-work challenge over HTTP, then searches for a 16-character lowercase hex
 * counter whose SHA-256, taken over a framed attestation, satisfies the challenge's bit pattern.
 * getPowRequest produces the PowRequest that solvePow consumes. solvePow lays out a magic prefix,
 * the counter slot and "^" plus the key, then hashes and bumps the counter in place until
 * checkLeadingBits accepts. The counter persists between solves, so each later solve starts just
 * past the previous answer.
 */
package com.quametix.client.network.pow

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicLong
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class PowSolver {
    /**
     * Shared by all solvePow calls; a success stores the value after the winning one.
     */
    private val counter = AtomicLong(0)

    fun getPowRequest(serverBaseUrl: String, client: OkHttpClient): PowRequest? {
        return try {
            // Trailing slashes are dropped so the path never becomes "//pow".
            val url = serverBaseUrl.trimEnd('/') + "/pow"
            val request = Request.Builder()
                .url(url)
                .get()
                .build()
            
            // use closes the response on every path; network or JSON failures fall to the catch
            // and give null.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                val body = response.body?.string() ?: return null
                val json = JSONObject(body)
                val key = json.optString("key", "")
                val wanted = json.optString("wanted", "")
                // A blank key means no usable challenge; a missing wanted becomes empty, which
                // checkLeadingBits accepts on the first hash.
                if (key.isBlank()) null else PowRequest(key = key, wanted = wanted)
            }
        } catch (_: Exception) {
            null
        }
    }

    fun solvePow(pow: PowRequest): String {
        val prefix = "aod^".toByteArray(StandardCharsets.US_ASCII)
        val keyBytes = ("^" + pow.key).toByteArray(StandardCharsets.UTF_8)
        
        val powLen = 16
        // For example, key "k" gives 4 + 16 + 2 = 22 bytes.
        val attestationLen = prefix.size + powLen + keyBytes.size
        val attestation = ByteArray(attestationLen)
        
        // Copy prefix
        System.arraycopy(prefix, 0, attestation, 0, prefix.size)
        // Copy key part
        System.arraycopy(keyBytes, 0, attestation, prefix.size + powLen, keyBytes.size)
        
        val difficulty = PowDifficulty.create(pow.wanted)
        val digest = MessageDigest.getInstance("SHA-256")
        // currentN and the hex characters must advance together so the stored counter matches the
        // winning text.
        var currentN = counter.get()
        
        // Initial counter write
        writeCounterHex(attestation, prefix.size, currentN)

        while (true) {
            digest.reset()
            val hash = digest.digest(attestation)
            if (checkLeadingBits(hash, difficulty)) {
                counter.set(currentN + 1)
                // Only the 16 counter characters are returned, not the whole attestation.
                return String(attestation, prefix.size, powLen, StandardCharsets.US_ASCII)
            }
            
            currentN++
            incrementHexAsciiInPlace(attestation, prefix.size)
        }
    }

    /**
     * Writes the value as 16 hex digits, most significant byte first, filling pairs from the
     * right: 1 becomes "0000000000000001" and 0x1f becomes "000000000000001f".
     */
    private fun writeCounterHex(dst: ByteArray, offset: Int, initialValue: Long) {
        var v = initialValue
        for (i in 15 downTo 0 step 2) {
            val b = (v and 0xFF).toInt()
            v = v ushr 8
            val charIdx = offset + i - 1
            dst[charIdx] = HEX_DIGITS[b ushr 4]
            dst[charIdx + 1] = HEX_DIGITS[b and 0x0F]
        }
    }

    /**
     * Adds one to the 16-digit hex text with carry: 'f' becomes '0' and carries left, and '9'
     * jumps to 'a'. So "…0f" turns into "…10", and all 'f' wraps to all '0'.
     */
    private fun incrementHexAsciiInPlace(buf: ByteArray, offset: Int) {
        var i = 15
        while (i >= 0) {
            val pos = offset + i
            val b = buf[pos]
            
            if (b == BYTE_F) {
                buf[pos] = BYTE_ZERO
            } else if (b == BYTE_NINE) {
                buf[pos] = BYTE_A
                break
            } else {
                buf[pos] = (b + 1).toByte()
                break
            }
            i--
        }
    }

    /**
     * For each index of expected, takes that hash nibble (high for even indices, low for odd) and
     * maps it through HEX_DIGITS. It XORs the result with the expected byte and fails if any mask
     * bit survives. An empty pattern always passes.
     */
    private fun checkLeadingBits(hash: ByteArray, difficulty: PowDifficulty): Boolean {
        val expected = difficulty.expected
        if (expected.isEmpty()) return true
        val mask = difficulty.mask
        for (charIndex in expected.indices) {
            val byteVal = hash[charIndex ushr 1].toInt() and 0xff
            val nibble = if (charIndex and 1 == 0) (byteVal ushr 4) else (byteVal and 0x0f)
            if (((mask[charIndex].toInt() and 0xff) and (HEX_DIGITS[nibble].toInt() and 0xff xor (expected[charIndex].toInt() and 0xff))) != 0) {
                return false
            }
        }
        return true
    }

    private class PowDifficulty(val expected: ByteArray, val mask: ByteArray) {
        companion object {
            private val EMPTY = PowDifficulty(ByteArray(0), ByteArray(0))

            // Packs the '0'/'1' pattern into bytes, eight characters per byte, most significant bit first
            fun create(wanted: String): PowDifficulty {
                if (wanted.isEmpty()) return EMPTY
                val len = wanted.length
                // Eight pattern characters per byte: "1011" gives expected 0xB0 and mask 0xF0,
                // while 10 characters give two bytes, the second masking only its top two bits.
                val byteLen = (len + 7) / 8
                val expected = ByteArray(byteLen)
                val mask = ByteArray(byteLen)
                var charIdx = 0
                for (byteIdx in 0 until byteLen) {
                    var maskBits = 0
                    var expectedBits = 0
                    val count = minOf(8, len - charIdx)
                    for (i in 0 until count) {
                        val bitPos = 7 - i
                        val bitVal = 1 shl bitPos
                        maskBits = maskBits or bitVal
                        if (wanted[charIdx] == '1') expectedBits = expectedBits or bitVal
                        charIdx++
                    }
                    expected[byteIdx] = expectedBits.toByte()
                    mask[byteIdx] = maskBits.toByte()
                }
                return PowDifficulty(expected, mask)
            }
        }
    }

    companion object {
        private const val BYTE_F: Byte = 102
        private const val BYTE_A: Byte = 97
        private const val BYTE_ZERO: Byte = 48
        private const val BYTE_NINE: Byte = 57
        /**
         * Used both to write counter digits and to map hash nibbles in checkLeadingBits.
         */
        private val HEX_DIGITS = "0123456789abcdef".toByteArray(StandardCharsets.US_ASCII)
    }
}
