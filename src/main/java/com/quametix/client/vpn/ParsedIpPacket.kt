/*
 * Holds one parsed packet's addresses, ports and copied payload; the TCP fields stay zero for UDP
 * packets.
 */
package com.quametix.client.vpn

data class ParsedIpPacket(
    val protocol: Int,
    val srcIp: Int,           // packed as int (network byte order)
    val dstIp: Int,
    val srcPort: Int,
    val dstPort: Int,
    val payload: ByteArray,
    // TCP-specific fields (0 for UDP)
    val tcpSeq: Int = 0,
    val tcpAck: Int = 0,
    val tcpFlags: Int = 0,
    val tcpWindow: Int = 0
)
