/*
 * Parses IPv4 packets that carry TCP or UDP, and builds outgoing IPv4 TCP and UDP packets with
 * valid checksums. The parse path checks the IPv4 header, sends fragments to an optional
 * reassembler, and then reads the UDP or TCP header from either the raw buffer or the rebuilt
 * payload. The build path writes a fixed 20-byte IPv4 header, then the transport header and
 * payload. It computes the transport checksum last, over a segment whose checksum field is still
 * zero. All multi-byte fields are big-endian and go through the read and write helpers at the end.
 */
package com.quametix.client.vpn

import java.net.InetAddress
import java.net.UnknownHostException

/**
 * Parses raw IPv4 packets and builds IPv4 TCP/UDP packets.
 */
object IpPacketParser {

    // --- Protocol constants ---
    const val PROTOCOL_TCP = 6
    const val PROTOCOL_UDP = 17

    // --- TCP flags ---
    const val TCP_SYN = 0x02
    const val TCP_ACK = 0x10
    const val TCP_FIN = 0x01
    const val TCP_RST = 0x04
    const val TCP_PSH = 0x08

    private const val UDP_HEADER_LEN = 8
    private const val TCP_HEADER_LEN = 20
    private const val IPV4_HEADER_LEN = 20

    private val EMPTY_BYTES = ByteArray(0)

    // --- IPv4 Parsing ---

    fun parseIpv4Packet(
        raw: ByteArray,
        length: Int,
        reassembler: IpFragmentReassembler? = null
    ): ParsedIpPacket? {
        // Returns null for short or malformed packets, non-IPv4 packets, fragments that are not
        // yet complete, and protocols other than TCP and UDP.
        if (length < IPV4_HEADER_LEN) return null

        val version = (raw[0].toInt() ushr 4) and 0x0F
        if (version != 4) return null

        // The low nibble counts 32-bit words, so 5 means 20 bytes and 15 means 60 bytes with
        // options.
        val ipHeaderLen = (raw[0].toInt() and 0x0F) * 4
        if (ipHeaderLen < IPV4_HEADER_LEN || length < ipHeaderLen) return null

        val totalLength = readUShort(raw, 2)
        // Bytes past totalLength in the buffer are ignored, since the payload length is taken from
        // the header.
        if (totalLength < ipHeaderLen || totalLength > length) return null

        val identification = readUShort(raw, 4)
        val flagsOffset = readUShort(raw, 6)
        val moreFragments = (flagsOffset and 0x2000) != 0
        // The offset field counts 8-byte units; for example, a field value of 185 gives byte
        // offset 1480.
        val fragmentOffset = (flagsOffset and 0x1FFF) * 8

        val protocol = raw[9].toInt() and 0xFF
        val srcIp = readInt(raw, 12)
        val dstIp = readInt(raw, 16)

        var packetBuf = raw
        var payloadOffset = ipHeaderLen
        var payloadLength = totalLength - ipHeaderLen

        val isFragment = moreFragments || fragmentOffset > 0
        if (isFragment) {
            // Without a reassembler, every fragment is dropped, including the first one with
            // offset 0.
            if (reassembler == null) return null
            val fullPayload = reassembler.addFragment(
                srcIp = srcIp,
                dstIp = dstIp,
                identification = identification,
                protocol = protocol,
                fragmentOffset = fragmentOffset,
                moreFragments = moreFragments,
                data = raw,
                dataOffset = ipHeaderLen,
                dataLength = totalLength - ipHeaderLen
            ) ?: return null

            // The rebuilt payload starts at the transport header, so parsing continues at offset 0
            // of the new buffer.
            packetBuf = fullPayload
            payloadOffset = 0
            payloadLength = fullPayload.size
        }

        return when (protocol) {
            PROTOCOL_UDP -> parseUdp(packetBuf, payloadOffset, payloadLength, srcIp, dstIp)
            PROTOCOL_TCP -> parseTcp(packetBuf, payloadOffset, payloadLength, srcIp, dstIp)
            else -> null
        }
    }

    private fun parseUdp(buf: ByteArray, offset: Int, len: Int, srcIp: Int, dstIp: Int): ParsedIpPacket? {
        if (len < UDP_HEADER_LEN) return null
        val srcPort = readUShort(buf, offset)
        val dstPort = readUShort(buf, offset + 2)
        val udpLen = readUShort(buf, offset + 4)
        // The UDP length field bounds the payload, so padding after it within len is not copied.
        if (udpLen < UDP_HEADER_LEN || udpLen > len) return null
        val payload = ByteArray(udpLen - UDP_HEADER_LEN)
        if (payload.isNotEmpty()) {
            System.arraycopy(buf, offset + UDP_HEADER_LEN, payload, 0, payload.size)
        }
        return ParsedIpPacket(
            protocol = PROTOCOL_UDP,
            srcIp = srcIp, dstIp = dstIp,
            srcPort = srcPort, dstPort = dstPort,
            payload = payload
        )
    }

    private fun parseTcp(buf: ByteArray, offset: Int, len: Int, srcIp: Int, dstIp: Int): ParsedIpPacket? {
        if (len < TCP_HEADER_LEN) return null
        val srcPort = readUShort(buf, offset)
        val dstPort = readUShort(buf, offset + 2)
        val seq = readInt(buf, offset + 4)
        val ack = readInt(buf, offset + 8)
        // The data offset counts 32-bit words; 5 means a bare 20-byte header, and anything larger
        // skips the options.
        val dataOffset = ((buf[offset + 12].toInt() ushr 4) and 0x0F) * 4
        if (dataOffset < TCP_HEADER_LEN || dataOffset > len) return null
        // Only the six classic flag bits are kept, so FIN, SYN, RST, PSH, ACK and URG match the
        // constants above.
        val flags = buf[offset + 13].toInt() and 0x3F
        val window = readUShort(buf, offset + 14)
        val payload = ByteArray(len - dataOffset)
        if (payload.isNotEmpty()) {
            System.arraycopy(buf, offset + dataOffset, payload, 0, payload.size)
        }
        return ParsedIpPacket(
            protocol = PROTOCOL_TCP,
            srcIp = srcIp, dstIp = dstIp,
            srcPort = srcPort, dstPort = dstPort,
            payload = payload,
            tcpSeq = seq, tcpAck = ack, tcpFlags = flags, tcpWindow = window
        )
    }

    // --- Packet Building ---

    fun buildUdpPacket(
        srcIp: Int, srcPort: Int, dstIp: Int, dstPort: Int,
        payload: ByteArray, ipId: Int = 0
    ): ByteArray {
        val udpLen = UDP_HEADER_LEN + payload.size
        val totalLen = IPV4_HEADER_LEN + udpLen
        val out = ByteArray(totalLen)

        // IPv4 header
        writeIpv4Header(out, totalLen, ipId, PROTOCOL_UDP, srcIp, dstIp)

        // UDP header at offset IPV4_HEADER_LEN
        val o = IPV4_HEADER_LEN
        writeShort(out, o, srcPort)
        writeShort(out, o + 2, dstPort)
        writeShort(out, o + 4, udpLen)
        // The field must be zero while the checksum is summed, because the sum covers the whole
        // UDP header.
        writeShort(out, o + 6, 0) // checksum placeholder
        if (payload.isNotEmpty()) {
            System.arraycopy(payload, 0, out, o + UDP_HEADER_LEN, payload.size)
        }

        val udpCk = computeTransportChecksum(srcIp, dstIp, PROTOCOL_UDP, o, udpLen, out)
        // In UDP, a zero checksum means none was sent, so a computed zero is sent as its equal
        // one's-complement form, 0xFFFF.
        writeShort(out, o + 6, if (udpCk == 0) 0xFFFF else udpCk)

        return out
    }

    fun buildTcpPacket(
        srcIp: Int, srcPort: Int, dstIp: Int, dstPort: Int,
        seq: Int, ack: Int, flags: Int, window: Int,
        payload: ByteArray = EMPTY_BYTES,
        mssOption: Int? = null,
        ipId: Int = 0
    ): ByteArray {
        // Only one option, a 4-byte MSS, is ever written, which keeps the header a multiple of 4
        // bytes.
        val tcpOptionsLen = if (mssOption != null) 4 else 0
        val tcpHeaderLen = TCP_HEADER_LEN + tcpOptionsLen
        val tcpLen = tcpHeaderLen + payload.size
        val totalLen = IPV4_HEADER_LEN + tcpLen
        val out = ByteArray(totalLen)

        writeIpv4Header(out, totalLen, ipId, PROTOCOL_TCP, srcIp, dstIp)

        val o = IPV4_HEADER_LEN
        writeShort(out, o, srcPort)
        writeShort(out, o + 2, dstPort)
        writeInt(out, o + 4, seq)
        writeInt(out, o + 8, ack)
        // Header length in words goes in the high nibble; for example, 24 bytes with MSS gives 6,
        // written as 0x60.
        out[o + 12] = ((tcpHeaderLen / 4) shl 4).toByte()
        out[o + 13] = (flags and 0x3F).toByte()
        writeShort(out, o + 14, window and 0xFFFF)
        writeShort(out, o + 16, 0) // checksum placeholder
        writeShort(out, o + 18, 0) // urgent pointer

        if (mssOption != null) {
            out[o + 20] = 2 // kind=MSS
            out[o + 21] = 4 // length=4
            writeShort(out, o + 22, mssOption and 0xFFFF)
        }

        if (payload.isNotEmpty()) {
            System.arraycopy(payload, 0, out, o + tcpHeaderLen, payload.size)
        }

        val tcpCk = computeTransportChecksum(srcIp, dstIp, PROTOCOL_TCP, o, tcpLen, out)
        // TCP has no zero-means-none rule, so the computed value is written as is.
        writeShort(out, o + 16, tcpCk)

        return out
    }

    private fun writeIpv4Header(
        out: ByteArray, totalLen: Int, ipId: Int, protocol: Int, srcIp: Int, dstIp: Int
    ) {
        out[0] = 0x45 // version=4, IHL=5
        out[1] = 0 // DSCP/ECN
        writeShort(out, 2, totalLen)
        writeShort(out, 4, ipId and 0xFFFF)
        // The Don't Fragment bit is set with a zero fragment offset, so built packets are never
        // fragments.
        writeShort(out, 6, 0x4000) // Don't Fragment
        out[8] = 64 // TTL
        out[9] = protocol.toByte()
        writeShort(out, 10, 0) // checksum placeholder
        writeInt(out, 12, srcIp)
        writeInt(out, 16, dstIp)
        // Runs after every header field is set and the checksum field is zeroed, since the sum
        // covers all 20 bytes.
        val ck = computeChecksum(out, 0, IPV4_HEADER_LEN)
        writeShort(out, 10, ck)
    }

    /**
     * Computes the TCP/UDP checksum using the IPv4 pseudo-header
     * (source IP, dest IP, protocol, transport length).
     */
    fun computeTransportChecksum(
        srcIp: Int,
        dstIp: Int,
        protocol: Int,
        segmentOffset: Int,
        segmentLength: Int,
        packet: ByteArray
    ): Int {
        // The pseudo-header is summed as 16-bit words: each address as two halves, then a zero
        // byte with the protocol, then the segment length.
        var sum = 0
        sum += (srcIp ushr 16) and 0xFFFF
        sum += srcIp and 0xFFFF
        sum += (dstIp ushr 16) and 0xFFFF
        sum += dstIp and 0xFFFF
        sum += protocol and 0xFF
        sum += segmentLength and 0xFFFF
        // The segment's own checksum field must already be zero, because it is included in this
        // sum.
        sum = sumBytes16(packet, segmentOffset, segmentLength, sum)
        return foldAndInvert(sum)
    }

    /**
     * Computes standard Internet checksum over [data] in 16-bit words (big-endian).
     */
    fun computeChecksum(data: ByteArray, offset: Int, length: Int): Int {
        val sum = sumBytes16(data, offset, length, 0)
        return foldAndInvert(sum)
    }

    private fun sumBytes16(data: ByteArray, offset: Int, length: Int, initialSum: Int): Int {
        var sum = initialSum
        var i = 0
        while (i + 1 < length) {
            val word = ((data[offset + i].toInt() and 0xFF) shl 8) or
                (data[offset + i + 1].toInt() and 0xFF)
            sum += word
            i += 2
        }
        if (i < length) {
            // An odd final byte counts as the high half of a word padded with a zero byte.
            sum += (data[offset + i].toInt() and 0xFF) shl 8
        }
        return sum
    }

    private fun foldAndInvert(initialSum: Int): Int {
        var sum = initialSum
        // Carries above 16 bits are added back until none remain; for example, 0x12345 becomes
        // 0x2346, and inverting gives 0xDCB9.
        while (sum ushr 16 != 0) {
            sum = (sum and 0xFFFF) + (sum ushr 16)
        }
        return (sum.inv()) and 0xFFFF
    }

    // --- Byte helpers ---

    fun intToIpString(ip: Int): String =
        "${(ip ushr 24) and 0xFF}.${(ip ushr 16) and 0xFF}.${(ip ushr 8) and 0xFF}.${ip and 0xFF}"

    @Throws(UnknownHostException::class)
    fun intToInetAddress(ip: Int): InetAddress {
        // Same byte order as intToIpString, so InetAddress.getByAddress gets the four address
        // bytes in network order.
        val bytes = byteArrayOf(
            ((ip ushr 24) and 0xFF).toByte(),
            ((ip ushr 16) and 0xFF).toByte(),
            ((ip ushr 8) and 0xFF).toByte(),
            (ip and 0xFF).toByte()
        )
        return InetAddress.getByAddress(bytes)
    }

    fun readUShort(buf: ByteArray, offset: Int): Int {
        // Returns 0..65535, because each byte is masked before shifting and sign extension never
        // reaches the result.
        return ((buf[offset].toInt() and 0xFF) shl 8) or (buf[offset + 1].toInt() and 0xFF)
    }

    fun readInt(buf: ByteArray, offset: Int): Int {
        return ((buf[offset].toInt() and 0xFF) shl 24) or
               ((buf[offset + 1].toInt() and 0xFF) shl 16) or
               ((buf[offset + 2].toInt() and 0xFF) shl 8) or
               (buf[offset + 3].toInt() and 0xFF)
    }

    private fun writeShort(buf: ByteArray, offset: Int, value: Int) {
        // Only the low 16 bits of value are written; higher bits are dropped.
        buf[offset] = ((value ushr 8) and 0xFF).toByte()
        buf[offset + 1] = (value and 0xFF).toByte()
    }

    private fun writeInt(buf: ByteArray, offset: Int, value: Int) {
        buf[offset] = ((value ushr 24) and 0xFF).toByte()
        buf[offset + 1] = ((value ushr 16) and 0xFF).toByte()
        buf[offset + 2] = ((value ushr 8) and 0xFF).toByte()
        buf[offset + 3] = (value and 0xFF).toByte()
    }
}
