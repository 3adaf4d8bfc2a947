/*
 * Decodes a type-tagged binary format read from a ByteArrayInputStream into Kotlin values, with
 * fixed-width numbers stored little-endian. Each value is normally preceded by a one-byte type
 * code that deserialize dispatches on. Containers call back into deserialize for their elements,
 * so the stream position is the only shared state and every reader must consume exactly its own
 * bytes, in order. Counts and lengths are unsigned variable-length integers, mostly checked
 * against the remaining bytes before arrays are allocated, and compressed signed numbers use
 * zigzag encoding. Malformed or truncated input ends in IllegalArgumentException or EOFException
 * instead of a partial result.
 */
package com.quametix.client.photon

import java.io.ByteArrayInputStream
import java.io.EOFException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets

object Protocol18Deserializer {
    /**
     * Decodes to null when used as a value type code; dictionaries also use it as an element type
     * code meaning that each key or value carries its own type code.
     */
    private const val TYPE_UNKNOWN: Int = 0
    private const val TYPE_NULL: Int = 8
    private const val TYPE_BOOLEAN: Int = 2
    private const val TYPE_BOOLEAN_TRUE: Int = 28
    private const val TYPE_BOOLEAN_FALSE: Int = 27
    private const val TYPE_BYTE: Int = 3
    private const val TYPE_BYTE_ZERO: Int = 34
    private const val TYPE_SHORT: Int = 4
    private const val TYPE_SHORT_ZERO: Int = 29
    private const val TYPE_INT_ZERO: Int = 30
    private const val TYPE_LONG_ZERO: Int = 31
    private const val TYPE_FLOAT: Int = 5
    private const val TYPE_FLOAT_ZERO: Int = 32
    private const val TYPE_DOUBLE: Int = 6
    private const val TYPE_DOUBLE_ZERO: Int = 33
    private const val TYPE_STRING: Int = 7
    private const val TYPE_COMPRESSED_INT: Int = 9
    private const val TYPE_COMPRESSED_LONG: Int = 10
    private const val TYPE_INT1: Int = 11
    private const val TYPE_INT1_NEGATIVE: Int = 12
    private const val TYPE_INT2: Int = 13
    private const val TYPE_INT2_NEGATIVE: Int = 14
    private const val TYPE_LONG1: Int = 15
    private const val TYPE_LONG1_NEGATIVE: Int = 16
    private const val TYPE_LONG2: Int = 17
    private const val TYPE_LONG2_NEGATIVE: Int = 18
    private const val TYPE_CUSTOM: Int = 19
    private const val TYPE_DICTIONARY: Int = 20
    private const val TYPE_HASHTABLE: Int = 21
    private const val TYPE_OBJECT_ARRAY: Int = 23
    private const val TYPE_OPERATION_REQUEST: Int = 24
    private const val TYPE_OPERATION_RESPONSE: Int = 25
    private const val TYPE_EVENT_DATA: Int = 26
    private const val TYPE_BYTE_ARRAY: Int = 67
    private const val TYPE_SHORT_ARRAY: Int = 68
    private const val TYPE_FLOAT_ARRAY: Int = 69
    private const val TYPE_DOUBLE_ARRAY: Int = 70
    private const val TYPE_STRING_ARRAY: Int = 71
    private const val TYPE_BOOLEAN_ARRAY: Int = 66
    private const val TYPE_COMPRESSED_INT_ARRAY: Int = 73
    private const val TYPE_COMPRESSED_LONG_ARRAY: Int = 74
    private const val TYPE_CUSTOM_TYPE_ARRAY: Int = 83
    private const val TYPE_DICTIONARY_ARRAY: Int = 84
    private const val TYPE_HASHTABLE_ARRAY: Int = 85
    private const val TYPE_ARRAY: Int = 64
    /**
     * Type codes 128 through 228 inclusive name a custom type directly, and the custom code is the
     * type code minus 128, so it ranges from 0 to 100.
     */
    private const val TYPE_CUSTOM_TYPE_SLIM: Int = 128
    private const val MAX_SLIM_CUSTOM_TYPE_CODE: Int = 228
    /**
     * Masks indexed by bit position 0 to 7, used to unpack boolean arrays.
     */
    private val BOOL_MASKS: IntArray = intArrayOf(1, 2, 4, 0x08, 0x10, 0x20, 0x40, 0x80)

    fun deserializeOperationRequest(input: ByteArrayInputStream): OperationRequest {
        // The operation code is one unsigned byte, 0 to 255, and the parameter table follows it
        // directly.
        val operationCode = readUByte(input)
        return OperationRequest(operationCode, deserializeParameterTable(input))
    }

    fun deserializeOperationResponse(input: ByteArrayInputStream): OperationResponse {
        val operationCode = readUByte(input)
        val returnCode = readInt16(input)
        // The debug message is read only if bytes remain after the return code; it starts with its
        // own type code, and any value that is not a String, such as one tagged TYPE_NULL, becomes
        // an empty string.
        val debugMessage = if (input.available() > 0) {
            val debugMessageTypeCode = readUByte(input)
            deserialize(input, debugMessageTypeCode) as? String ?: ""
        } else {
            ""
        }
        return OperationResponse(operationCode, returnCode, debugMessage, deserializeParameterTable(input))
    }

    fun deserializeEventData(input: ByteArrayInputStream): EventData {
        val eventCode = readUByte(input)
        return EventData(eventCode, deserializeParameterTable(input))
    }

    /**
     * Reads the leading type code byte and then the value it tags; used wherever an element
     * carries its own type.
     */
    fun deserialize(input: ByteArrayInputStream): Any? {
        return deserialize(input, readUByte(input))
    }

    fun deserialize(input: ByteArrayInputStream, typeCode: Int): Any? {
        // Slim custom types carry their custom type code inside the type code itself
        if (typeCode in TYPE_CUSTOM_TYPE_SLIM..MAX_SLIM_CUSTOM_TYPE_CODE) {
            return deserializeCustom(input, typeCode)
        }

        // Zero codes such as TYPE_INT_ZERO carry no payload bytes. The INT and LONG families build
        // an Int or Long from one or two unsigned bytes, negated for the NEGATIVE codes, so
        // TYPE_INT1_NEGATIVE followed by byte 5 gives -5, and TYPE_INT2 followed by 0x34, 0x12
        // gives 4660.
        return when (typeCode) {
            TYPE_NULL, TYPE_UNKNOWN -> null
            TYPE_BOOLEAN_TRUE -> true
            TYPE_BOOLEAN_FALSE -> false
            TYPE_BOOLEAN -> readUByte(input) != 0
            // The unsigned byte is reinterpreted as signed, so 200 becomes -56.
            TYPE_BYTE -> readUByte(input).toByte()
            TYPE_BYTE_ZERO -> 0.toByte()
            TYPE_SHORT -> readInt16(input)
            TYPE_SHORT_ZERO -> 0.toShort()
            TYPE_INT_ZERO -> 0
            TYPE_LONG_ZERO -> 0L
            TYPE_FLOAT_ZERO -> 0f
            TYPE_DOUBLE_ZERO -> 0.0
            TYPE_FLOAT -> readSingle(input)
            TYPE_DOUBLE -> readDouble(input)
            TYPE_STRING -> readString(input)
            TYPE_COMPRESSED_INT -> readCompressedInt32(input)
            TYPE_COMPRESSED_LONG -> readCompressedInt64(input)
            TYPE_INT1 -> readUByte(input)
            TYPE_INT1_NEGATIVE -> -readUByte(input)
            TYPE_INT2 -> readUInt16(input)
            TYPE_INT2_NEGATIVE -> -readUInt16(input)
            TYPE_LONG1 -> readUByte(input).toLong()
            TYPE_LONG1_NEGATIVE -> (-readUByte(input)).toLong()
            TYPE_LONG2 -> readUInt16(input).toLong()
            TYPE_LONG2_NEGATIVE -> (-readUInt16(input)).toLong()
            TYPE_CUSTOM -> deserializeCustom(input, TYPE_CUSTOM)
            TYPE_DICTIONARY -> deserializeDictionary(input)
            TYPE_HASHTABLE -> deserializeHashtable(input)
            TYPE_OBJECT_ARRAY -> deserializeObjectArray(input)
            TYPE_OPERATION_REQUEST -> deserializeOperationRequest(input)
            TYPE_OPERATION_RESPONSE -> deserializeOperationResponse(input)
            TYPE_EVENT_DATA -> deserializeEventData(input)
            TYPE_BYTE_ARRAY -> deserializeByteArray(input)
            TYPE_SHORT_ARRAY -> deserializeShortArray(input)
            TYPE_FLOAT_ARRAY -> deserializeFloatArray(input)
            TYPE_DOUBLE_ARRAY -> deserializeDoubleArray(input)
            TYPE_STRING_ARRAY -> deserializeStringArray(input)
            TYPE_BOOLEAN_ARRAY -> deserializeBooleanArray(input)
            TYPE_COMPRESSED_INT_ARRAY -> deserializeCompressedIntArray(input)
            TYPE_COMPRESSED_LONG_ARRAY -> deserializeCompressedLongArray(input)
            TYPE_CUSTOM_TYPE_ARRAY -> deserializeCustomTypeArray(input)
            TYPE_DICTIONARY_ARRAY -> deserializeDictionaryArray(input)
            TYPE_HASHTABLE_ARRAY -> deserializeHashtableArray(input)
            TYPE_ARRAY -> deserializeArrayInArray(input)
            else -> throw IllegalArgumentException("Type code: $typeCode not implemented.")
        }
    }

    private fun deserializeParameterTable(input: ByteArrayInputStream): Map<Int, Any?> {
        // The count and each key are single unsigned bytes, so a table holds at most 255
        // parameters; each key is followed by the value's type code and then its payload.
        val parameterCount = readUByte(input)
        val parameters = LinkedHashMap<Int, Any?>(parameterCount)
        repeat(parameterCount) {
            val parameterKey = readUByte(input)
            val parameterValueTypeCode = readUByte(input)
            // A repeated key overwrites the earlier value but keeps its first position in the
            // LinkedHashMap.
            parameters[parameterKey] = deserialize(input, parameterValueTypeCode)
        }
        return parameters
    }

    private fun deserializeDictionary(input: ByteArrayInputStream): Map<Any?, Any?> {
        // One key type code and one value type code apply to every entry, and the entries follow
        // them.
        val (keyTypeCode, valueTypeCode) = readDictionaryTypeCodes(input, expectsValueTypeCode = true)
        return deserializeDictionaryElements(input, keyTypeCode, valueTypeCode)
    }

    private fun deserializeDictionaryArray(input: ByteArrayInputStream): Array<Map<Any?, Any?>> {
        // A single pair of type codes is read for the whole array and reused for every dictionary
        // in it, and each dictionary then has its own entry count.
        val (keyTypeCode, valueTypeCode) = readDictionaryTypeCodes(input, expectsValueTypeCode = true)
        val count = readElementCount(input, 1)
        return Array(count) {
            deserializeDictionaryElements(input, keyTypeCode, valueTypeCode)
        }
    }

    private fun readDictionaryTypeCodes(
        input: ByteArrayInputStream,
        expectsValueTypeCode: Boolean,
    ): Pair<Int, Int> {
        val keyTypeCode = readUByte(input)
        var valueTypeCode = readUByte(input)

        // For a dictionary value type, the nested key and value codes are read only to advance the
        // stream. valueTypeCode stays TYPE_DICTIONARY, so each value is later decoded through
        // deserializeDictionary, which reads its type codes again from the value itself.
        when (valueTypeCode) {
            TYPE_DICTIONARY -> {
                // Nested dictionary type codes are consumed but not used
                readDictionaryTypeCodes(input, expectsValueTypeCode = false)
            }
            // For an array value type, the element type codes are skipped. The outer call then
            // switches to TYPE_UNKNOWN, so each value is read with its own type code; the nested
            // call's result is discarded anyway.
            TYPE_ARRAY -> {
                skipDictionaryArrayType(input)
                if (expectsValueTypeCode) {
                    valueTypeCode = TYPE_UNKNOWN
                }
            }
        }

        return keyTypeCode to valueTypeCode
    }

    /**
     * Consumes a run of TYPE_ARRAY bytes plus the first byte that differs, so 64, 64, 7 reads all
     * three.
     */
    private fun skipDictionaryArrayType(input: ByteArrayInputStream) {
        var typeCode = readUByte(input)
        while (typeCode == TYPE_ARRAY) {
            typeCode = readUByte(input)
        }
    }

    private fun deserializeDictionaryElements(
        input: ByteArrayInputStream,
        keyTypeCode: Int,
        valueTypeCode: Int,
    ): Map<Any?, Any?> {
        val elementCount = readCount(input)
        // Capacity is capped at the remaining byte count, so a large declared count does not
        // preallocate a huge map.
        val dictionary = LinkedHashMap<Any?, Any?>(minOf(elementCount, input.available()))
        repeat(elementCount) {
            // An unknown type code means every element carries its own type code
            val key = if (keyTypeCode == TYPE_UNKNOWN) deserialize(input) else deserialize(input, keyTypeCode)
            val value = if (valueTypeCode == TYPE_UNKNOWN) deserialize(input) else deserialize(input, valueTypeCode)
            // An entry with a null key is dropped, but its value has already been read, so the
            // stream stays aligned.
            if (key != null) {
                dictionary[key] = value
            }
        }
        return dictionary
    }

    private fun deserializeHashtable(input: ByteArrayInputStream): Map<Any?, Any?> {
        // Each entry needs at least two bytes, its key and value type codes; a count of 10 with 15
        // bytes left fails because 20 > 15.
        val elementCount = readElementCount(input, 2)
        val hashtable = LinkedHashMap<Any?, Any?>(elementCount)
        repeat(elementCount) {
            val key = deserialize(input)
            val value = deserialize(input)
            if (key != null) {
                hashtable[key] = value
            }
        }
        return hashtable
    }

    private fun deserializeObjectArray(input: ByteArrayInputStream): Array<Any?> {
        // Each element carries at least its own type code, hence a minimum of one byte per
        // element.
        val elementCount = readElementCount(input, 1)
        return Array(elementCount) {
            deserialize(input)
        }
    }

    private fun deserializeByteArray(input: ByteArrayInputStream): ByteArray {
        // readBytes throws EOFException if fewer than byteCount bytes remain.
        val byteCount = readCount(input)
        return readBytes(input, byteCount)
    }

    private fun deserializeShortArray(input: ByteArrayInputStream): ShortArray {
        // Each element is two little-endian bytes, read through readInt16.
        val elementCount = readElementCount(input, Short.SIZE_BYTES)
        return ShortArray(elementCount) {
            readInt16(input)
        }
    }

    private fun deserializeFloatArray(input: ByteArrayInputStream): FloatArray {
        val elementCount = readElementCount(input, Float.SIZE_BYTES)
        if (elementCount == 0) {
            return FloatArray(0)
        }
        // All floats are read in one block; the float view takes the little-endian order set on
        // the wrapping buffer when the view is created.
        val bytes = readBytes(input, elementCount * Float.SIZE_BYTES)
        val floatBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
        return FloatArray(elementCount) {
            floatBuffer.get()
        }
    }

    private fun deserializeDoubleArray(input: ByteArrayInputStream): DoubleArray {
        val elementCount = readElementCount(input, Double.SIZE_BYTES)
        if (elementCount == 0) {
            return DoubleArray(0)
        }
        // Same scheme as float arrays, with eight bytes per element.
        val bytes = readBytes(input, elementCount * Double.SIZE_BYTES)
        val doubleBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asDoubleBuffer()
        return DoubleArray(elementCount) {
            doubleBuffer.get()
        }
    }

    // Booleans are packed eight per byte, least significant bit first
    private fun deserializeBooleanArray(input: ByteArrayInputStream): BooleanArray {
        val elementCount = readCount(input)
        // Needs ceil(count / 8) bytes, computed in Long; 11 values need (11 + 7) / 8 = 2 bytes.
        require((elementCount.toLong() + Byte.SIZE_BITS - 1) / Byte.SIZE_BITS <= input.available()) {
            "Collection count exceeds remaining payload: $elementCount"
        }
        val values = BooleanArray(elementCount)
        var valueIndex = 0
        // For 11 values, one full byte fills indices 0 to 7, and the partial byte below supplies
        // bits 0 to 2 for indices 8 to 10; its high bits are ignored.
        val fullBytes = elementCount / Byte.SIZE_BITS

        for (byteIndex in 0 until fullBytes) {
            val packedBits = readUByte(input)
            for (bitIndex in 0 until Byte.SIZE_BITS) {
                // A value is true only when its mask bit is set, so packed 0x05 gives true, false,
                // true, then five falses.
                values[valueIndex++] = (BOOL_MASKS[bitIndex] and packedBits) == BOOL_MASKS[bitIndex]
            }
        }

        if (valueIndex < elementCount) {
            val packedBits = readUByte(input)
            var bitIndex = 0
            while (valueIndex < elementCount) {
                values[valueIndex++] = (BOOL_MASKS[bitIndex] and packedBits) == BOOL_MASKS[bitIndex]
                bitIndex++
            }
        }

        return values
    }

    private fun deserializeStringArray(input: ByteArrayInputStream): Array<String?> {
        // Each string has at least its length varint, hence one byte per element; zero-length
        // entries come back as empty strings.
        val elementCount = readElementCount(input, 1)
        return Array(elementCount) {
            readString(input)
        }
    }

    private fun deserializeCompressedIntArray(input: ByteArrayInputStream): IntArray {
        val elementCount = readElementCount(input, 1)
        return IntArray(elementCount) {
            readCompressedInt32(input)
        }
    }

    private fun deserializeCompressedLongArray(input: ByteArrayInputStream): LongArray {
        val elementCount = readElementCount(input, 1)
        return LongArray(elementCount) {
            readCompressedInt64(input)
        }
    }

    private fun deserializeCustomTypeArray(input: ByteArrayInputStream): Array<Protocol18CustomType?> {
        val elementCount = readElementCount(input, 1)
        // One custom type code follows the count and applies to every element, and each element
        // has its own length-prefixed payload.
        val customTypeCode = readUByte(input)
        return Array(elementCount) {
            deserializeCustomPayload(input, customTypeCode)
        }
    }

    private fun deserializeHashtableArray(input: ByteArrayInputStream): Array<Map<Any?, Any?>> {
        val elementCount = readElementCount(input, 1)
        return Array(elementCount) {
            deserializeHashtable(input)
        }
    }

    private fun deserializeArrayInArray(input: ByteArrayInputStream): Array<Any?> {
        // Each nested element is read with its own type code, in the same way as an object array.
        val elementCount = readElementCount(input, 1)
        return Array(elementCount) {
            deserialize(input)
        }
    }

    private fun deserializeCustom(input: ByteArrayInputStream, gpType: Int): Protocol18CustomType {
        // TYPE_CUSTOM reads the custom code from the next byte, while a slim code carries it
        // inside itself, so 130 gives custom code 2.
        val customTypeCode = if (gpType == TYPE_CUSTOM) {
            readUByte(input)
        } else {
            gpType - TYPE_CUSTOM_TYPE_SLIM
        }
        return deserializeCustomPayload(input, customTypeCode)
    }

    private fun deserializeCustomPayload(
        input: ByteArrayInputStream,
        customTypeCode: Int,
    ): Protocol18CustomType {
        // The payload is kept as raw bytes together with its custom code; its contents are not
        // interpreted here.
        val byteCount = readCount(input)
        val payload = readBytes(input, byteCount)
        return Protocol18CustomType(customTypeCode, payload)
    }

    private fun readString(input: ByteArrayInputStream): String {
        val byteCount = readCount(input)
        if (byteCount == 0) {
            return ""
        }
        // The length prefix counts bytes, not characters, and the bytes are decoded as UTF-8.
        return readBytes(input, byteCount).toString(StandardCharsets.UTF_8)
    }

    private fun readCount(input: ByteArrayInputStream): Int {
        val count = readCompressedUInt32(input)
        // Values above Int.MAX_VALUE are rejected, so toInt never wraps to a negative count.
        require(count <= Int.MAX_VALUE) { "Collection count overflow: $count" }
        return count.toInt()
    }

    private fun readElementCount(input: ByteArrayInputStream, minBytesPerElement: Int): Int {
        val count = readCount(input)
        // The product is computed in Long, so a large count times the element size cannot overflow
        // before it is compared with available().
        require(count.toLong() * minBytesPerElement <= input.available()) {
            "Collection count exceeds remaining payload: $count"
        }
        return count
    }

    private fun readBytes(input: ByteArrayInputStream, count: Int): ByteArray {
        require(count >= 0) { "Negative byte count: $count" }
        if (count == 0) {
            return ByteArray(0)
        }
        // Checking available() first fails before allocating an array larger than the remaining
        // payload; the loop still handles reads that return fewer bytes than requested.
        if (count > input.available()) {
            throw EOFException("Failed to read $count bytes from Protocol18 payload.")
        }

        val bytes = ByteArray(count)
        var offset = 0
        while (offset < count) {
            val bytesRead = input.read(bytes, offset, count - offset)
            if (bytesRead <= 0) {
                throw EOFException("Failed to read $count bytes from Protocol18 payload.")
            }
            offset += bytesRead
        }
        return bytes
    }

    private fun readUByte(input: ByteArrayInputStream): Int {
        val value = input.read()
        // read() returns -1 at end of stream, which becomes an IllegalArgumentException here
        // rather than an EOFException.
        require(value >= 0) { "Unexpected end of stream." }
        return value and 0xFF
    }

    private fun readInt16(input: ByteArrayInputStream): Short {
        val bytes = readBytes(input, 2)
        // Low byte first: 0xFF, 0xFF becomes 0xFFFF, which toShort turns into -1, while readUInt16
        // returns 65535 for the same bytes.
        val value = (bytes[0].toInt() and 0xFF) or ((bytes[1].toInt() and 0xFF) shl 8)
        return value.toShort()
    }

    private fun readUInt16(input: ByteArrayInputStream): Int {
        val bytes = readBytes(input, 2)
        return (bytes[0].toInt() and 0xFF) or ((bytes[1].toInt() and 0xFF) shl 8)
    }

    private fun readSingle(input: ByteArrayInputStream): Float {
        // Four little-endian bytes interpreted as an IEEE 754 single-precision value.
        return ByteBuffer.wrap(readBytes(input, 4)).order(ByteOrder.LITTLE_ENDIAN).float
    }

    private fun readDouble(input: ByteArrayInputStream): Double {
        return ByteBuffer.wrap(readBytes(input, 8)).order(ByteOrder.LITTLE_ENDIAN).double
    }

    // Variable-length encoding: seven bits per byte, high bit marks continuation
    private fun readCompressedUInt32(input: ByteArrayInputStream): Long {
        var result = 0L
        var shift = 0
        // Shifts 0, 7, 14, 21 and 28 allow at most five bytes, and a fifth byte with its
        // continuation bit set throws. For example, 0xAC, 0x02 gives 44 + (2 shl 7) = 300.
        while (shift < Int.SIZE_BITS + 3) {
            val value = readUByte(input)
            result = result or ((value.toLong() and 0x7FL) shl shift)
            if (value and 0x80 == 0) {
                // Bits above 32 from the fifth byte are masked off.
                return result and 0xFFFF_FFFFL
            }
            shift += 7
        }
        throw IllegalArgumentException("Compressed UInt32 is too large.")
    }

    private fun readCompressedUInt64(input: ByteArrayInputStream): Long {
        var result = 0L
        var shift = 0
        // Allows up to ten bytes, at shifts 0 to 63; at shift 63 only the lowest bit of the last
        // byte lands in the result.
        while (shift < Long.SIZE_BITS) {
            val value = readUByte(input)
            result = result or ((value.toLong() and 0x7FL) shl shift)
            if (value and 0x80 == 0) {
                return result
            }
            shift += 7
        }
        throw IllegalArgumentException("Compressed UInt64 is too large.")
    }

    // Zigzag decoding of signed values
    private fun readCompressedInt32(input: ByteArrayInputStream): Int {
        val value = readCompressedUInt32(input).toInt()
        // Maps 0, 1, 2, 3 to 0, -1, 1, -2; an all-ones 32-bit input gives Int.MIN_VALUE.
        return (value ushr 1) xor -(value and 1)
    }

    private fun readCompressedInt64(input: ByteArrayInputStream): Long {
        val value = readCompressedUInt64(input)
        // The unsigned 64-bit value is held in a signed Long, so ushr is needed to shift a zero
        // into the top bit.
        return (value ushr 1) xor -(value and 1L)
    }
}
