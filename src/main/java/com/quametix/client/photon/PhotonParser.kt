/*
 * Splits a raw datagram into commands, checks an optional CRC, and turns reliable, unreliable and
 * reassembled fragmented messages into calls to the abstract onEvent, onRequest and onResponse
 * hooks that a subclass implements. receivePacket is the entry point. One Cursor carries the read
 * offset from handleCommand into the per-type handlers, so each handler must leave it at the end
 * of its command's body. Fragments sharing a sequence number are gathered in pendingSegments under
 * segmentLock across calls, and a finished payload goes back through the reliable path.
 */
package com.quametix.client.photon

import java.io.ByteArrayInputStream

abstract class PhotonParser(private val parseRequests: Boolean = false) {

    private val segmentLock = Any()
    private val pendingSegments: LinkedHashMap<Int, SegmentedPackage> = LinkedHashMap()

    /**
     * After the header checks, this returns the status of the last command handled and stops early
     * only on INVALID_HEADER; a packet that declares zero commands yields UNDEFINED.
     */
    fun receivePacket(payload: ByteArray): PacketStatus {
        if (payload.size < PHOTON_HEADER_LENGTH) {
            return PacketStatus.INVALID_HEADER
        }

        // Flags are compared for exact equality, so only these exact values select the encrypted
        // or CRC branch.
        val flags = payload[2].toInt() and 0xff
        val commandCount = payload[3].toInt() and 0xff

        if (flags == FLAG_ENCRYPTED) {
            return PacketStatus.ENCRYPTED
        }

        var packetPayload = payload
        if (flags == FLAG_CRC_ENABLED) {
            // Works on a copy so that zeroing the CRC field does not change the caller's array.
            packetPayload = payload.copyOf()
            val packetCrc = NumberDeserializer.readInt(packetPayload, CRC_FIELD_OFFSET).toLong() and 0xFFFF_FFFFL
            // The field is zeroed before computing, so the stored value is compared against a
            // checksum taken with that field empty.
            NumberSerializer.writeInt(0, packetPayload, CRC_FIELD_OFFSET)
            val calculatedCrc = CrcCalculator.calculate(packetPayload, packetPayload.size)
            if (packetCrc != calculatedCrc) {
                return PacketStatus.INVALID_CRC
            }
        }

        var status = PacketStatus.UNDEFINED
        val cursor = Cursor(PHOTON_HEADER_LENGTH)

        if (commandCount <= 0) {
            return status
        }

        var cnt = 0
        do {
            cnt += 1

            if (!hasAvailable(packetPayload, cursor.offset, COMMAND_HEADER_LENGTH)) {
                return PacketStatus.INVALID_HEADER
            }

            status = handleCommand(packetPayload, cursor)
            if (status == PacketStatus.INVALID_HEADER) {
                return status
            }
        } while (cnt < commandCount)
        return status
    }

    protected abstract fun onEvent(code: Int, parameters: Map<Int, Any?>)

    protected abstract fun onRequest(operationCode: Int, parameters: Map<Int, Any?>)

    protected abstract fun onResponse(
        operationCode: Int,
        returnCode: Short,
        debugMessage: String,
        parameters: Map<Int, Any?>,
    )

    private fun handleCommand(source: ByteArray, cursor: Cursor): PacketStatus {
        if (!hasAvailable(source, cursor.offset, COMMAND_HEADER_LENGTH)) {
            return PacketStatus.INVALID_HEADER
        }

        val commandType = source[cursor.offset].toInt() and 0xff
        // Skips the type byte and three more header bytes, then reads a 4-byte total length that
        // includes the header, then skips 4 further bytes.
        cursor.offset += 1 + 1 + 1 + 1
        val totalCommandLength = NumberDeserializer.readInt(source, cursor.offset)
        cursor.offset += 4
        cursor.offset += 4

        // Example: a total length of 30 leaves an 18-byte body after the 12-byte header.
        var commandLength = totalCommandLength - COMMAND_HEADER_LENGTH
        if (commandLength < 0 || !hasAvailable(source, cursor.offset, commandLength)) {
            return PacketStatus.INVALID_HEADER
        }

        return when (CommandType.fromCode(commandType)) {
            CommandType.SEND_UNRELIABLE -> {
                // Unreliable commands carry 4 extra bytes ahead of the same body layout that
                // reliable ones use, so those bytes are skipped and the shorter length is passed
                // on.
                if (commandLength < 4 || !hasAvailable(source, cursor.offset, 4)) {
                    return PacketStatus.INVALID_HEADER
                }
                cursor.offset += 4
                commandLength -= 4
                handleSendReliable(source, cursor, commandLength)
            }

            CommandType.SEND_RELIABLE -> handleSendReliable(source, cursor, commandLength)
            CommandType.SEND_FRAGMENT -> handleSendFragment(source, cursor, commandLength)
            CommandType.DISCONNECT -> PacketStatus.DISCONNECT_COMMAND
            // Unknown command types are skipped whole so the next command starts at the right
            // offset.
            null -> {
                cursor.offset += commandLength
                PacketStatus.UNDEFINED
            }
        }
    }

    /**
     * Body layout is one skipped byte, a message-type byte, and then initialLength minus 2 bytes
     * of serialized message.
     */
    private fun handleSendReliable(source: ByteArray, cursor: Cursor, initialLength: Int): PacketStatus {
        if (initialLength < 2 || !hasAvailable(source, cursor.offset, initialLength)) {
            return PacketStatus.INVALID_HEADER
        }

        cursor.offset += 1 // Skip one byte before the message type.
        val messageType = source[cursor.offset].toInt() and 0xff
        cursor.offset += 1

        val messageLength = initialLength - 1 - 1
        val inputStream = ByteArrayInputStream(source, cursor.offset, messageLength)
        // The cursor moves past the whole message before deserializing, so the next command stays
        // aligned however many bytes the deserializer actually reads.
        cursor.offset += messageLength

        if (messageType == ENCRYPTED_MESSAGE_TYPE) {
            return PacketStatus.ENCRYPTED
        }

        try {
            when (MessageType.fromCode(messageType)) {
                MessageType.OPERATION_REQUEST -> {
                    // Requests are deserialized and passed on only when the parser was built with
                    // parseRequests set.
                    if (parseRequests) {
                        val request = Protocol18Deserializer.deserializeOperationRequest(inputStream)
                        onRequest(request.operationCode, request.parameters)
                    }
                }
                MessageType.OPERATION_RESPONSE -> {
                    val response = Protocol18Deserializer.deserializeOperationResponse(inputStream)
                    onResponse(response.operationCode, response.returnCode, response.debugMessage, response.parameters)
                }
                MessageType.EVENT -> {
                    val event = Protocol18Deserializer.deserializeEventData(inputStream)
                    onEvent(event.code, event.parameters)
                }
                else -> Unit
            }
        } catch (_: Exception) {
            return PacketStatus.SUCCESS
        }

        return PacketStatus.SUCCESS
    }

    /**
     * Body layout is five 4-byte ints (sequence number, fragment count, fragment number, total
     * length, offset into the total) followed by the fragment bytes.
     */
    private fun handleSendFragment(source: ByteArray, cursor: Cursor, initialLength: Int): PacketStatus {
        if (initialLength < FRAGMENT_HEADER_LENGTH || !hasAvailable(source, cursor.offset, FRAGMENT_HEADER_LENGTH)) {
            return PacketStatus.INVALID_HEADER
        }

        val sequenceNumber = NumberDeserializer.readInt(source, cursor.offset)
        cursor.offset += 4

        val fragmentCount = NumberDeserializer.readInt(source, cursor.offset)
        cursor.offset += 4

        val fragmentNumber = NumberDeserializer.readInt(source, cursor.offset)
        cursor.offset += 4

        val totalLength = NumberDeserializer.readInt(source, cursor.offset)
        cursor.offset += 4

        val fragmentOffset = NumberDeserializer.readInt(source, cursor.offset)
        cursor.offset += 4

        val fragmentLength = initialLength - FRAGMENT_HEADER_LENGTH
        // Every bound is checked before copying. For example, with totalLength 1000 and
        // fragmentOffset 900, a 100-byte fragment fits and a 101-byte one is rejected.
        if (fragmentLength < 0
            || totalLength <= 0
            || totalLength > MAX_SEGMENTED_PAYLOAD_BYTES
            || fragmentCount <= 0
            || fragmentCount > MAX_FRAGMENTS_PER_PACKAGE
            || fragmentNumber < 0
            || fragmentNumber >= fragmentCount
            || !hasAvailable(source, cursor.offset, fragmentLength)
            || fragmentOffset < 0
            || fragmentLength > totalLength - fragmentOffset
        ) {
            return PacketStatus.INVALID_HEADER
        }

        // The lock guards pendingSegments and each package's state across callers; the hook call
        // for a finished payload runs after the lock is released.
        val completedPayload: ByteArray? = synchronized(segmentLock) {
            val segmentedPackage = pendingSegments.getOrPut(sequenceNumber) {
                // LinkedHashMap keeps insertion order, so the first key is the oldest pending
                // sequence, and it is evicted to keep at most 64 in progress.
                while (pendingSegments.size >= MAX_PENDING_SEGMENTS) {
                    val oldestSequenceNumber = pendingSegments.keys.firstOrNull() ?: break
                    pendingSegments.remove(oldestSequenceNumber)
                }
                SegmentedPackage(totalLength, fragmentCount)
            }

            // A fragment whose totals disagree with the package already started for its sequence
            // number discards that whole package.
            if (segmentedPackage.totalLength != totalLength || segmentedPackage.fragmentCount != fragmentCount) {
                pendingSegments.remove(sequenceNumber)
                return PacketStatus.INVALID_HEADER
            }

            // A repeated fragment is skipped without copying, so bytesWritten counts each fragment
            // once.
            if (segmentedPackage.receivedFragments[fragmentNumber]) {
                cursor.offset += fragmentLength
                return PacketStatus.SUCCESS
            }

            System.arraycopy(source, cursor.offset, segmentedPackage.totalPayload, fragmentOffset, fragmentLength)
            cursor.offset += fragmentLength
            segmentedPackage.receivedFragments.set(fragmentNumber)
            segmentedPackage.bytesWritten += fragmentLength

            // Completion needs every fragment number seen and at least totalLength bytes written;
            // the package is then removed so its sequence number can start afresh.
            if (segmentedPackage.receivedFragments.cardinality() < segmentedPackage.fragmentCount
                || segmentedPackage.bytesWritten < segmentedPackage.totalLength
            ) {
                null
            } else {
                pendingSegments.remove(sequenceNumber)
                segmentedPackage.totalPayload
            }
        }

        if (completedPayload == null) {
            return PacketStatus.SUCCESS
        }

        // The reassembled bytes have the same layout as a reliable body, so they are parsed as one
        // from offset 0.
        return handleSendReliable(completedPayload, Cursor(0), completedPayload.size)
    }

    private fun hasAvailable(source: ByteArray, offset: Int, count: Int): Boolean {
        // Comparing size minus offset against count avoids the overflow that offset plus count
        // could hit with a large length read from the packet.
        return count >= 0 && offset >= 0 && source.size - offset >= count
    }

    private class Cursor(var offset: Int)

    companion object {
        private const val PHOTON_HEADER_LENGTH = 12
        private const val COMMAND_HEADER_LENGTH = 12
        private const val FRAGMENT_HEADER_LENGTH = 20
        private const val MAX_FRAGMENTS_PER_PACKAGE = 4096
        private const val MAX_PENDING_SEGMENTS = 64
        private const val MAX_SEGMENTED_PAYLOAD_BYTES = 4 * 1024 * 1024
        private const val CRC_FIELD_OFFSET = 8
        private const val FLAG_ENCRYPTED = 1
        private const val FLAG_CRC_ENABLED = 0xCC
        private const val ENCRYPTED_MESSAGE_TYPE = 0x83
    }
}
