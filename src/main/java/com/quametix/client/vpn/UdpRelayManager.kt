/*
 * Relays UDP packets read from a tun interface through real sockets, using one connected
 * non-blocking DatagramChannel for each source/destination address-and-port tuple, and turns the
 * replies back into IP packets for the tun. The tun reader thread never touches sockets itself:
 * handleOutboundPacket queues a Runnable and wakes the selector. A single daemon selector thread
 * then runs those tasks, opens sessions, writes queued payloads, reads replies and drops idle
 * sessions. Traffic on ports 5055 or 5056 is also copied to onPhotonPacket. close stops the thread
 * and releases every channel.
 */
package com.quametix.client.vpn

import java.io.IOException
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger

/**
 * NAT-like UDP relay. For each (src ip/port) in our tun → (dst ip/port) we open a DatagramChannel
 * connected to the dst, register it in a shared selector, and forward both directions:
 *   tun → channel.write()
 *   channel → buildUdpPacket → tun
 *
 * Payloads of flows on the Photon ports (5055/5056) are additionally copied to onPhotonPacket.
 */
class UdpRelayManager @Throws(IOException::class) constructor(
    private val protectSocket: (DatagramSocket) -> Boolean,
    private val writeToTun: (ByteArray) -> Unit,
    private val onPhotonPacket: (ByteArray, String) -> Unit
) {
    /**
     * Data-class equality over all four fields means each distinct tuple gets its own channel, so
     * two local ports talking to the same remote address stay separate.
     */
    private data class UdpKey(val srcIp: Int, val srcPort: Int, val dstIp: Int, val dstPort: Int)

    /**
     * The outbound queue is only touched from the selector thread, either inside queued Runnables
     * or the select loop, so a plain ArrayDeque is enough.
     */
    private class UdpSession(
        val key: UdpKey,
        val channel: DatagramChannel
    ) {
        /**
         * Stays null until registration succeeds, and flushSessionWrites does nothing while it is
         * null.
         */
        var selectionKey: SelectionKey? = null
        @Volatile var lastActivityMs: Long = System.currentTimeMillis()
        /**
         * Holds payloads that a non-blocking write could not send yet, oldest first.
         */
        val outboundQueue = ArrayDeque<ByteArray>()
    }

    private val sessions = ConcurrentHashMap<UdpKey, UdpSession>()
    /**
     * Work handed from the tun reader thread to the selector thread, so that channel registration
     * and queue access happen on a single thread.
     */
    private val pendingActions = ConcurrentLinkedQueue<Runnable>()
    private val ipIdCounter = AtomicInteger(1)
    private val selector = Selector.open()
    @Volatile private var running = true
    private val selectorThread: Thread

    init {
        selectorThread = Thread({ runSelectorLoop() }, "YoianUdpRelay").apply {
            isDaemon = true
            start()
        }
    }

    /**
     * Called from the tun reader thread for every outbound UDP IP packet.
     */
    fun handleOutboundPacket(packet: ParsedIpPacket) {
        if (!running) return
        val firstNibble = (packet.dstIp ushr 28) and 0xF
        // Drop multicast / broadcast noise.
        if (packet.dstIp == 0xFFFFFFFF.toInt() || firstNibble == 0xE) return

        // Only sniff Photon ports for our local visibility; relay everything regardless.
        if (isPhotonPort(packet.srcPort) || isPhotonPort(packet.dstPort)) {
            // The listener gets its own array, so it cannot alter the bytes that are later sent.
            val payloadCopy = packet.payload.copyOf()
            onPhotonPacket(payloadCopy, IpPacketParser.intToIpString(packet.dstIp))
        }

        val key = UdpKey(packet.srcIp, packet.srcPort, packet.dstIp, packet.dstPort)
        val payload = packet.payload
        // Session lookup, creation and queueing are deferred to the selector thread. If
        // createSession returns null, this packet is dropped.
        pendingActions.add(Runnable {
            val session = sessions[key] ?: createSession(key) ?: return@Runnable
            session.lastActivityMs = System.currentTimeMillis()
            // When 64 payloads are already waiting, the new one is silently discarded, but a flush
            // is still attempted.
            if (session.outboundQueue.size < MAX_QUEUE_SIZE) {
                session.outboundQueue.addLast(payload)
            }
            flushSessionWrites(session)
        })
        // Breaks the selector out of its 500 ms wait so the queued task runs immediately.
        selector.wakeup()
    }

    fun close() {
        running = false
        selector.wakeup()
        // Waits at most one second for the loop to notice running is false, then closes the
        // sessions regardless.
        try { selectorThread.join(1000) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
        sessions.values.forEach { closeSession(it) }
        sessions.clear()
        runCatching { selector.close() }
    }

    private fun createSession(key: UdpKey): UdpSession? {
        // With 256 sessions open, the least recently active one is closed and removed before the
        // new channel is opened, so the map never grows past the limit.
        if (sessions.size >= MAX_SESSIONS) {
            // Drop the least recently active session to make room.
            val oldest = sessions.values.minByOrNull { it.lastActivityMs }
            if (oldest != null) closeSession(oldest)
        }
        var channel: DatagramChannel? = null
        return try {
            channel = DatagramChannel.open()
            channel.configureBlocking(false)
            val socket = channel.socket()
            // If protectSocket rejects the socket, the channel is closed and no session is
            // recorded, so the next packet for this tuple tries again.
            if (!protectSocket(socket)) {
                channel.close()
                return null
            }
            val remoteAddr = IpPacketParser.intToInetAddress(key.dstIp)
            channel.connect(InetSocketAddress(remoteAddr, key.dstPort))
            val session = UdpSession(key, channel)
            // The session is attached to its key so select results lead straight back to it.
            // Registration runs on the selector thread, so it never competes with a thread blocked
            // in select.
            val sk = channel.register(selector, SelectionKey.OP_READ, session)
            session.selectionKey = sk
            sessions[key] = session
            session
        } catch (e: Exception) {
            runCatching { channel?.close() }
            null
        }
    }

    private fun runSelectorLoop() {
        val readBuffer = ByteBuffer.allocate(32 * 1024)
        var lastSweepMs = System.currentTimeMillis()
        // Each pass drains queued tasks, waits up to 500 ms for readiness, handles ready keys, and
        // every 15 s sweeps idle sessions.
        while (running) {
            try {
                // Process any pending tasks queued by the TUN reader thread.
                while (true) {
                    val action = pendingActions.poll() ?: break
                    action.run()
                }

                selector.select(500)
                val iter = selector.selectedKeys().iterator()
                while (iter.hasNext()) {
                    val sk = iter.next()
                    // Selected keys must be removed by hand, or the same key would be handled
                    // again on the next pass.
                    iter.remove()
                    if (!sk.isValid) continue
                    val session = sk.attachment() as? UdpSession ?: continue
                    if (sk.isReadable) {
                        readFromRemote(session, readBuffer)
                    }
                    // Validity is checked again because readFromRemote may have closed the session
                    // and cancelled the key.
                    if (sk.isValid && sk.isWritable) {
                        flushSessionWrites(session)
                    }
                }

                val nowMs = System.currentTimeMillis()
                if (nowMs - lastSweepMs >= SWEEP_INTERVAL_MS) {
                    lastSweepMs = nowMs
                    sweepIdleSessions(nowMs)
                }
            } catch (_: Exception) {
                // Keep the loop running on errors.
            }
        }
    }

    /**
     * Keeps reading until a non-blocking read returns no datagram. A datagram larger than the 32
     * KiB buffer is truncated by DatagramChannel.read.
     */
    private fun readFromRemote(session: UdpSession, readBuffer: ByteBuffer) {
        try {
            while (true) {
                readBuffer.clear()
                val n = session.channel.read(readBuffer)
                if (n <= 0) break
                readBuffer.flip()
                val payload = ByteArray(n)
                readBuffer.get(payload)
                session.lastActivityMs = System.currentTimeMillis()

                if (isPhotonPort(session.key.dstPort) || isPhotonPort(session.key.srcPort)) {
                    onPhotonPacket(payload.copyOf(n), IpPacketParser.intToIpString(session.key.dstIp))
                }

                // Source and destination are swapped, so the reply appears to come from the remote
                // end to the local port that sent the original packet.
                val pkt = IpPacketParser.buildUdpPacket(
                    session.key.dstIp,
                    session.key.dstPort,
                    session.key.srcIp,
                    session.key.srcPort,
                    payload,
                    ipIdCounter.getAndIncrement()
                )
                writeToTun(pkt)
            }
        } catch (_: Exception) {
            // Any read failure, for example an error reported on the connected channel, ends the
            // whole session.
            closeSession(session)
        }
    }

    private fun flushSessionWrites(session: UdpSession) {
        val sk = session.selectionKey ?: return
        if (!sk.isValid) return
        try {
            while (session.outboundQueue.isNotEmpty()) {
                val pkt = session.outboundQueue.first()
                val written = session.channel.write(ByteBuffer.wrap(pkt))
                // A non-blocking datagram write sends either the whole payload or nothing. A
                // result of 0 leaves the payload queued and adds OP_WRITE interest so the loop
                // retries once the socket is writable.
                if (written == 0) {
                    sk.interestOps(sk.interestOps() or SelectionKey.OP_WRITE)
                    return
                }
                session.outboundQueue.removeFirst()
            }
            // Once the queue is empty, OP_WRITE is removed, because leaving it set would wake
            // select on every pass.
            sk.interestOps(sk.interestOps() and SelectionKey.OP_WRITE.inv())
        } catch (_: Exception) {
            closeSession(session)
        }
    }

    private fun sweepIdleSessions(nowMs: Long) {
        val iter = sessions.values.iterator()
        while (iter.hasNext()) {
            val session = iter.next()
            // Port-53 flows expire after 30 s of silence and all others after 90 s. Since sweeps
            // run every 15 s, a flow idle at t=0 is removed at the first sweep after 90 s, so by
            // about 105 s at most.
            val timeoutMs = if (session.key.dstPort == 53) DNS_TIMEOUT_MS else IDLE_TIMEOUT_MS
            if (nowMs - session.lastActivityMs > timeoutMs) {
                // Removing through the values iterator deletes the entry from the concurrent map
                // while the sweep is still walking it.
                iter.remove()
                runCatching { session.selectionKey?.cancel() }
                runCatching { session.channel.close() }
            }
        }
    }

    /**
     * Removes the entry by key first, so a later packet for the same tuple opens a new session.
     * The cancel and close calls ignore their errors.
     */
    private fun closeSession(session: UdpSession) {
        sessions.remove(session.key)
        runCatching { session.selectionKey?.cancel() }
        runCatching { session.channel.close() }
    }

    private fun isPhotonPort(port: Int): Boolean = port == 5055 || port == 5056

    companion object {
        private const val MAX_SESSIONS = 256
        private const val MAX_QUEUE_SIZE = 64
        private const val IDLE_TIMEOUT_MS = 90_000L
        private const val DNS_TIMEOUT_MS = 30_000L
        private const val SWEEP_INTERVAL_MS = 15_000L
    }
}
