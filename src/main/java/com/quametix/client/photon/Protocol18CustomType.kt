/*
 * Holds a custom-typed value as its type code and raw bytes, with equality and hashing by array
 * content instead of identity, and a toString that shows only the byte count.
 */
package com.quametix.client.photon

data class Protocol18CustomType(val typeCode: Int, val data: ByteArray) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Protocol18CustomType) return false
        return typeCode == other.typeCode && data.contentEquals(other.data)
    }

    override fun hashCode(): Int {
        var result = typeCode
        result = 31 * result + data.contentHashCode()
        return result
    }

    override fun toString(): String {
        return "Protocol18CustomType($typeCode, ${data.size} bytes)"
    }
}
