/*
 * Tests the IPv4 packet helpers and the UDP and TCP relay managers against real loopback sockets.
 * Each relay is given a callback that puts every packet bound for the phone into the `tun` queue.
 * `next` takes from that queue with a five-second limit and keeps the packet in `lastPacket`, and
 * `parse` reads it back. Each test drives a relay through `handleOutboundPacket` with packets from
 * `udp` or `tcp`, then checks the relay's answers in the order they arrive.
 */
package com.quametix.client.vpn

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PacketRelayTest {

    /**
     * `ip` packs the four octets big-endian into one Int, so (10 shl 24) comes first.
     */
    private val phone = ip(10, 215, 173, 1)
    private val loopback = ip(127, 0, 0, 1)
    /**
     * JUnit 4 makes a new instance for each test, so every test starts with an empty queue.
     */
    private val tun = LinkedBlockingQueue<ByteArray>()

    @Test
    fun fragmentsJoinOutOfOrderAndBadLengthsAreRefused() {
        // Holds 20 IPv4 header bytes, 8 UDP header bytes and 40 data bytes, 68 in all.
        val whole = IpPacketParser.buildUdpPacket(phone, 40000, loopback, 5056, ByteArray(40) { it.toByte() }, ipId = 77)
        val transport = whole.copyOfRange(20, whole.size) // 48 bytes: UDP header and data
        // Copies the header, then sets the total length to 20 + length, which fits byte 3 because
        // each length here is at most 255. It sets the more-fragments bit 0x20 and the offset in
        // 8-byte units, so offset 24 is written as 3.
        fun fragment(offset: Int, length: Int, more: Boolean) = whole.copyOf(20).also {
            it[2] = 0; it[3] = (20 + length).toByte()
            it[6] = ((if (more) 0x20 else 0) or (offset / 8 shr 8)).toByte(); it[7] = (offset / 8).toByte()
        } + transport.copyOfRange(offset, offset + length)

        val reassembler = IpFragmentReassembler()
        // The tail arrives first, and the parser holds it and returns null.
        val last = fragment(24, 24, more = false)
        assertNull(IpPacketParser.parseIpv4Packet(last, last.size, reassembler))
        val first = fragment(0, 24, more = true)
        // Bytes 0–23 fill the gap, so all 48 transport bytes are joined into the whole datagram.
        val parsed = IpPacketParser.parseIpv4Packet(first, first.size, reassembler)!!
        assertEquals(5056, parsed.dstPort)
        assertArrayEquals(ByteArray(40) { it.toByte() }, parsed.payload)
        // With no reassembler, a fragment is not parsed at all.
        assertNull(IpPacketParser.parseIpv4Packet(first, first.size, null))

        // The total length now claims 69 bytes, but only 68 are present.
        val longer = whole.copyOf().also { it[3] = (whole.size + 1).toByte() }
        assertNull(IpPacketParser.parseIpv4Packet(longer, longer.size))
        // Byte 25 is the low byte of the UDP length. Setting it to 60 disagrees with the 48 bytes
        // the datagram carries.
        val badUdpLength = whole.copyOf().also { it[25] = 60 }
        assertNull(IpPacketParser.parseIpv4Packet(badUdpLength, badUdpLength.size))
    }

    @Test
    fun builtPacketsCarryChecksumsThatVerify() {
        for (packet in listOf(
            IpPacketParser.buildUdpPacket(phone, 1, loopback, 2, "odd".toByteArray()),
            IpPacketParser.buildTcpPacket(phone, 1, loopback, 2, 5, 6, IpPacketParser.TCP_ACK, 100, "data".toByteArray(), mssOption = 1360),
        )) {
            // A header that carries its correct checksum sums to 0 in one's complement.
            assertEquals(0, IpPacketParser.computeChecksum(packet, 0, 20))
            // Byte 9 is the protocol field. "odd" has an odd byte count, which tests the padding
            // of the last byte.
            assertEquals(0, IpPacketParser.computeTransportChecksum(phone, loopback, packet[9].toInt(), 20, packet.size - 20, packet))
        }
    }

    @Test
    fun udpReplyComesBackToTheTunWithSwappedAddresses() {
        DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)).use { remote ->
            val photon = LinkedBlockingQueue<String>()
            val sockets = LinkedBlockingQueue<DatagramSocket>()
            // The first callback collects each socket the relay opens, and the third records
            // anything passed to it as payload@ip.
            val relay = UdpRelayManager({ sockets += it; true }, { tun += it }, { payload, ip -> photon += "${String(payload)}@$ip" })
            relay.handleOutboundPacket(udp(40000, remote.localPort, "ping"))
            val received = DatagramPacket(ByteArray(100), 100)
            remote.soTimeout = 5000
            remote.receive(received)
            assertEquals("ping", String(received.data, 0, received.length))
            remote.send(DatagramPacket("pong".toByteArray(), 4, received.socketAddress))

            val reply = parse(next()!!)
            assertEquals(listOf(loopback, remote.localPort, phone, 40000), listOf(reply.srcIp, reply.srcPort, reply.dstIp, reply.dstPort))
            assertEquals("pong", String(reply.payload))
            assertEquals(0, IpPacketParser.computeTransportChecksum(loopback, phone, 17, 20, lastPacket.size - 20, lastPacket))
            assertEquals(null, photon.poll()) // not a Photon port

            // Port 0 can't be connected to, so that packet's socket is closed again.
            relay.handleOutboundPacket(udp(40001, 0, "lost"))
            // Drops the socket from the ping exchange, so the poll below gets the one for port 0.
            sockets.take()
            val refused = sockets.poll(5, TimeUnit.SECONDS)!!
            val end = System.currentTimeMillis() + 5000
            // The close can come after this point, so the test checks every 20 ms for up to five
            // seconds.
            while (!refused.isClosed && System.currentTimeMillis() < end) Thread.sleep(20)
            assertTrue(refused.isClosed)
            relay.close()
        }
    }

    @Test
    fun tcpHandshakeDataBothWaysOutOfOrderSegmentsFinAndReset() {
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            val relay = TcpRelayManager({ true }, { tun += it })
            relay.handleOutboundPacket(tcp(1000, 0, IpPacketParser.TCP_SYN, server.localPort))
            val upstream = server.accept().apply { soTimeout = 5000 }
            val synAck = parse(next()!!)
            assertEquals(IpPacketParser.TCP_SYN or IpPacketParser.TCP_ACK, synAck.tcpFlags)
            // The SYN uses one sequence number, so the ack is 1000 + 1.
            assertEquals(1001, synAck.tcpAck)
            val serverSeq = synAck.tcpSeq + 1
            relay.handleOutboundPacket(tcp(1001, serverSeq, IpPacketParser.TCP_ACK, server.localPort))

            relay.handleOutboundPacket(tcp(1006, serverSeq, IpPacketParser.TCP_ACK, server.localPort, "world"))
            // Data at 1006 leaves bytes 1001–1005 missing, so the ack stays at 1001.
            assertEquals(1001, parse(next()!!).tcpAck) // held: the gap is not filled
            relay.handleOutboundPacket(tcp(1001, serverSeq, IpPacketParser.TCP_ACK, server.localPort, "hello"))
            // "hello" fills the gap and both segments go upstream: 1001 + 5 + 5 = 1011.
            assertEquals(1011, parse(next()!!).tcpAck)
            assertEquals("helloworld", String(upstream.getInputStream().readNBytes(10)))

            upstream.getOutputStream().write("pong".toByteArray())
            val data = parse(next()!!)
            assertEquals(listOf(serverSeq, 1011, "pong"), listOf(data.tcpSeq, data.tcpAck, String(data.payload)))
            upstream.close()
            val fin = parse(next()!!)
            assertEquals(IpPacketParser.TCP_FIN or IpPacketParser.TCP_ACK, fin.tcpFlags)
            // The FIN follows the 4 bytes of "pong".
            assertEquals(serverSeq + 4, fin.tcpSeq)

            // The phone acks serverSeq + 5 because the server's FIN uses one number.
            relay.handleOutboundPacket(tcp(1011, serverSeq + 5, IpPacketParser.TCP_FIN or IpPacketParser.TCP_ACK, server.localPort))
            // The phone's FIN at 1011 also uses one number.
            assertEquals(1012, parse(next()!!).tcpAck)
            // Both sides have closed, so the session is gone and a further segment gets a reset.
            relay.handleOutboundPacket(tcp(1012, serverSeq + 5, IpPacketParser.TCP_ACK, server.localPort, "late"))
            val reset = parse(next()!!)
            assertEquals(IpPacketParser.TCP_RST or IpPacketParser.TCP_ACK, reset.tcpFlags)
            // The reset acks 1012 plus the 4 bytes of "late".
            assertEquals(listOf(serverSeq + 5, 1016), listOf(reset.tcpSeq, reset.tcpAck))
            relay.close()
        }
    }

    private var lastPacket = ByteArray(0)

    private fun next(): ByteArray? = tun.poll(5, TimeUnit.SECONDS)?.also { lastPacket = it }

    /**
     * A packet that does not parse fails the test through `!!`.
     */
    private fun parse(packet: ByteArray) = assertNotNull(packet).let { IpPacketParser.parseIpv4Packet(packet, packet.size)!! }

    private fun udp(srcPort: Int, dstPort: Int, text: String) =
        ParsedIpPacket(17, phone, loopback, srcPort, dstPort, text.toByteArray())

    /**
     * 6 is the IP protocol number for TCP, and every segment comes from port 50000.
     */
    private fun tcp(seq: Int, ack: Int, flags: Int, dstPort: Int, text: String = "") =
        ParsedIpPacket(6, phone, loopback, 50000, dstPort, text.toByteArray(), seq, ack, flags, 65535)

    private fun ip(a: Int, b: Int, c: Int, d: Int) = (a shl 24) or (b shl 16) or (c shl 8) or d
}
