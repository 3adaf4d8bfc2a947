/*
 * Terminates TCP connections that arrive as raw IP packets from the VPN interface and relays each
 * one over a protected SocketChannel to its real destination. Server bytes come back as hand-built
 * TCP segments. Callers may pass packets to handleOutboundPacket from any thread, but the work is
 * queued and run on one daemon selector thread, which alone touches sessions, channels and the
 * shared read buffer until close() stops it. Each session tracks client and server sequence
 * numbers, the client's advertised window and a sorted buffer of early segments, and moves through
 * State as the connect, the handshake and both FINs complete. A periodic sweep drops sessions idle
 * past their state's timeout.
 */
package com.quametix.client.vpn

import com.quametix.client.vpn.IpPacketParser.TCP_ACK
import com.quametix.client.vpn.IpPacketParser.TCP_FIN
import com.quametix.client.vpn.IpPacketParser.TCP_PSH
import com.quametix.client.vpn.IpPacketParser.TCP_RST
import com.quametix.client.vpn.IpPacketParser.TCP_SYN
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.SocketChannel
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger

/**
 * TCP 会话管理器。
 *
 * 为每条 TCP 会话提供基本的流量转发、滑动窗口与乱序重组。
 * 会话数量受 [MAX_SESSIONS] 约束，超时清理按会话状态判定。
 *
 * 转发流程：
 * 1. 收到客户端 SYN → 建立 upstream 连接并回应 SYN+ACK；
 * 2. 客户端数据按序写入 upstream；
 * 3. upstream 数据在客户端窗口允许时构造 TCP 段写回 TUN；
 * 4. 双方 FIN/RST 用于关闭会话。
 *
 * @param protectSocket 保护 upstream 连接 socket 不被 VPN 路由；
 * @param writeToTun 将构造好的 IP 包写回 VPN 接口。
 */
class TcpRelayManager(
    private val protectSocket: (Socket) -> Boolean,
    private val writeToTun: (ByteArray) -> Unit,
) {

    /**
     * Identifies a flow from the client's side: src is the client and dst the remote server, so
     * replies swap the two pairs. As a data class it gives the value equality and hashing the
     * sessions map relies on.
     */
    private data class TcpKey(
        val srcIp: Int,
        val srcPort: Int,
        val dstIp: Int,
        val dstPort: Int,
    )

    /**
     * Session phases as this relay uses them; SYN_RECEIVED and ESTABLISHED share the idle timeout
     * in sweepSessions.
     */
    private enum class State {
        /**
         * Upstream connect still pending and no SYN+ACK sent yet.
         */
        CONNECTING,
        SYN_RECEIVED,
        ESTABLISHED,
        CLOSE_WAIT,
        CLOSING,
    }

    /**
     * clientNextSeq is the next client byte expected and the ack number sent back. serverSeq is
     * the next sequence number this side will use. clientWindow and clientLastAck are taken from
     * the client's most recent ACK, so the client's unacknowledged server data is serverSeq -
     * clientLastAck.
     */
    private class TcpSession(
        val key: TcpKey,
        val channel: SocketChannel,
        var state: State,
        var clientNextSeq: Int,
        var serverSeq: Int,
        var clientWindow: Int,
        var clientLastAck: Int,
    ) {
        /**
         * Client bytes already accepted in order but not yet fully written upstream; a partly
         * written buffer stays at the head.
         */
        val outboundQueue = ArrayDeque<ByteBuffer>()
        /**
         * Client segments that arrived ahead of clientNextSeq, keyed by their sequence number, so
         * they can be pulled out by exact sequence match once the gap fills.
         */
        val oooBuffer = TreeMap<Int, ByteArray>()
        var clientFinReceived: Boolean = false
        var serverFinSent: Boolean = false
        /**
         * Set once shutdownOutput has been issued, so the half-close toward the server happens at
         * most once.
         */
        var outputShutdown: Boolean = false
        var selectionKey: SelectionKey? = null
        /**
         * Refreshed on every client packet and every upstream read; the sweep and the eviction in
         * handleClientSyn compare against it.
         */
        var lastActivityMs: Long = System.currentTimeMillis()
    }

    private val sessions = ConcurrentHashMap<TcpKey, TcpSession>()
    /**
     * Work handed over from caller threads; only the selector thread polls and runs it, keeping
     * session state single-threaded.
     */
    private val pendingActions = ConcurrentLinkedQueue<Runnable>()
    /**
     * Shared IP identification counter for every packet this relay writes to the TUN side.
     */
    private val ipIdCounter = AtomicInteger(1)
    private val selector = Selector.open()
    @Volatile private var running = true
    private val selectorThread: Thread

    init {
        // Daemon, so a relay that is never closed does not keep the process alive.
        selectorThread = Thread(::runSelectorLoop, "YoianTcpRelay").apply {
            isDaemon = true
            start()
        }
    }

    /**
     * 处理客户端发出的 TCP 包。
     */
    fun handleOutboundPacket(packet: ParsedIpPacket) {
        // Once close() has begun, new packets are dropped rather than queued.
        if (!running) return
        val key = TcpKey(packet.srcIp, packet.srcPort, packet.dstIp, packet.dstPort)
        pendingActions.add { processClientPacket(key, packet) }
        // Breaks the selector out of select() so the queued action runs now instead of after the
        // 500 ms timeout.
        selector.wakeup()
    }

    fun close() {
        // Stops the loop first and waits up to one second for it to exit before the sessions are
        // torn down from this thread. Actions still queued are never run.
        running = false
        selector.wakeup()
        try {
            selectorThread.join(1000)
        } catch (e: InterruptedException) {
            // Restores the interrupt flag that join cleared, then carries on with cleanup.
            Thread.currentThread().interrupt()
        }
        sessions.values.forEach(::closeSession)
        sessions.clear()
        runCatching { selector.close() }
    }

    private fun processClientPacket(key: TcpKey, packet: ParsedIpPacket) {
        val flags = packet.tcpFlags
        val isSyn = flags and TCP_SYN != 0
        val isAck = flags and TCP_ACK != 0
        val isRst = flags and TCP_RST != 0
        val isFin = flags and TCP_FIN != 0

        // An RST from the client ends the session silently; an unknown flow gets no reply.
        if (isRst) {
            sessions[key]?.let(::closeSession)
            return
        }

        // A bare SYN starts or restarts a session; SYN+ACK from the client falls through and is
        // treated as an ordinary segment.
        if (isSyn && !isAck) {
            handleClientSyn(key, packet)
            return
        }

        val session = sessions[key]
        if (session == null) {
            // No session for a non-SYN segment: reply with RST, seq taken from the client's ack
            // and ack = seq + payload length, e.g. seq 1000 with 200 bytes gives ack 1200.
            if (!isRst) sendTcpReset(key, packet.tcpAck, packet.tcpSeq + packet.payload.size)
            return
        }
        session.lastActivityMs = System.currentTimeMillis()

        if (isAck) {
            // Takes the latest ack and window as given and does not compare them with earlier
            // values.
            session.clientLastAck = packet.tcpAck
            session.clientWindow = packet.tcpWindow
            if (session.state == State.SYN_RECEIVED) session.state = State.ESTABLISHED
            if (!session.serverFinSent) {
                val selKey = session.selectionKey
                // Reading from upstream may have been paused by readFromRemote because the
                // client's window was full. It resumes only when unacknowledged server data is now
                // below the window, e.g. serverSeq - clientLastAck = 4000 against a 65535 window.
                if (selKey != null && selKey.isValid && session.serverSeq - session.clientLastAck < session.clientWindow) {
                    selKey.interestOps(selKey.interestOps() or SelectionKey.OP_READ)
                }
            }
        }

        // Payload is handled before FIN so that clientNextSeq already covers this segment's data
        // when the FIN position is checked.
        if (packet.payload.isNotEmpty()) {
            handleClientPayload(session, packet.tcpSeq, packet.payload)
        }

        if (isFin) {
            val finSeq = packet.tcpSeq + packet.payload.size
            // The FIN is accepted only at the exact next expected position. With seq 5000 and 100
            // bytes, finSeq is 5100 and clientNextSeq becomes 5101, because FIN takes one sequence
            // number.
            if (!session.clientFinReceived && finSeq == session.clientNextSeq) {
                session.clientFinReceived = true
                session.clientNextSeq += 1
                sendControlPacket(session, TCP_ACK)
                // Half-closes the upstream socket, but only once every queued client byte has been
                // written.
                maybeShutdownOutput(session)
            }
        }

        if (session.serverFinSent && session.clientFinReceived) {
            // The wrap-safe difference treats an ack at or beyond serverSeq as acknowledging this
            // side's FIN, so both directions are finished.
            if (isAck && (packet.tcpAck - session.serverSeq) >= 0) {
                closeSession(session)
            }
        }
    }

    private fun handleClientSyn(key: TcpKey, packet: ParsedIpPacket) {
        val existing = sessions[key]
        if (existing != null) {
            // Duplicate SYN while the upstream connect is pending: the SYN+ACK is not sent until
            // finishConnect completes, so it is ignored.
            if (existing.state == State.CONNECTING && (existing.clientNextSeq - 1) == packet.tcpSeq) {
                return
            }
            // No ACK has come yet, so clientLastAck still holds the initial sequence number that
            // the first SYN+ACK carried, even if server data has since advanced serverSeq.
            if (existing.state == State.SYN_RECEIVED && (existing.clientNextSeq - 1) == packet.tcpSeq) {
                // 重传的 SYN：再次回应 SYN+ACK
                val synAck = IpPacketParser.buildTcpPacket(
                    srcIp = existing.key.dstIp,
                    srcPort = existing.key.dstPort,
                    dstIp = existing.key.srcIp,
                    dstPort = existing.key.srcPort,
                    seq = existing.clientLastAck,
                    ack = existing.clientNextSeq,
                    flags = TCP_SYN or TCP_ACK,
                    window = LOCAL_WINDOW_SIZE,
                    mssOption = MSS_SIZE,
                    ipId = ipIdCounter.getAndIncrement(),
                )
                writeToTun(synAck)
                return
            }
            // A SYN with a different initial sequence on a known key replaces the old session.
            closeSession(existing)
        }

        // At the session limit, the least recently active session is evicted to make room. RST+ACK
        // goes to the client only if that session is CONNECTING or ESTABLISHED.
        if (sessions.size >= MAX_SESSIONS) {
            val oldest = sessions.values.minByOrNull { it.lastActivityMs }
            if (oldest != null) {
                if (oldest.state == State.CONNECTING || oldest.state == State.ESTABLISHED) {
                    sendControlPacket(oldest, TCP_RST or TCP_ACK)
                }
                closeSession(oldest)
            }
        }

        var channel: SocketChannel? = null
        try {
            channel = SocketChannel.open()
            channel.configureBlocking(false)
            channel.socket().tcpNoDelay = true
            val socket = channel.socket()
            // If the socket cannot be kept off the VPN route, the connection is refused with RST;
            // seq 0 and ack = client ISN + 1 answer the SYN.
            if (!protectSocket(socket)) {
                channel.close()
                sendTcpReset(key, seq = 0, ack = packet.tcpSeq + 1)
                return
            }

            // Mixes nanoTime with the client port, truncates to Int and clears the sign bit, so
            // the initial server sequence is non-negative.
            val initialSeq = (System.nanoTime() xor key.srcPort.toLong()).toInt() and 0x7fff_ffff
            // clientWindow starts at no less than 16384 even if the SYN advertised less, e.g. a
            // SYN window of 0 gives 16384.
            val session = TcpSession(
                key = key,
                channel = channel,
                state = State.CONNECTING,
                clientNextSeq = packet.tcpSeq + 1,
                serverSeq = initialSeq,
                clientWindow = packet.tcpWindow.coerceAtLeast(16 * 1024),
                clientLastAck = initialSeq,
            )
            // Registered in the map before connecting so that duplicate SYNs and the catch below
            // can find it.
            sessions[key] = session

            val dest = InetSocketAddress(IpPacketParser.intToInetAddress(key.dstIp), key.dstPort)
            // An immediate connect sends SYN+ACK now; otherwise OP_CONNECT defers it to
            // finishConnect. register runs on the selector thread outside select(), so it does not
            // block on the selector.
            if (channel.connect(dest)) {
                session.selectionKey = channel.register(selector, SelectionKey.OP_READ, session)
                sendSynAck(session)
            } else {
                session.selectionKey = channel.register(selector, SelectionKey.OP_CONNECT, session)
            }
        } catch (e: Exception) {
            // Any failure while opening or connecting removes the session, closes the channel and
            // refuses the client with RST.
            sessions.remove(key)
            runCatching { channel?.close() }
            sendTcpReset(key, seq = 0, ack = packet.tcpSeq + 1)
        }
    }

    private fun handleClientPayload(session: TcpSession, seq: Int, payload: ByteArray) {
        // Sequence difference in wrapping Int arithmetic: zero is in order, negative overlaps
        // bytes already taken, positive is a gap.
        val diff = seq - session.clientNextSeq
        when {
            diff == 0 -> {
                enqueueOutbound(session, payload)
                session.clientNextSeq += payload.size
                drainOutOfOrder(session)
                sendControlPacket(session, TCP_ACK)
            }
            // Retransmission overlapping accepted data: only the unseen tail is kept. With
            // clientNextSeq 1000 and seq 900 carrying 300 bytes, offset 100 keeps 200 bytes and
            // clientNextSeq moves to 1200.
            diff < 0 -> {
                val offset = -diff
                if (offset < payload.size) {
                    val trimmed = payload.copyOfRange(offset, payload.size)
                    enqueueOutbound(session, trimmed)
                    session.clientNextSeq += trimmed.size
                    drainOutOfOrder(session)
                }
                // Pure duplicates still get an ACK, so the client learns the current
                // clientNextSeq.
                sendControlPacket(session, TCP_ACK)
            }
            else -> {
                // Early segments are buffered only within 256 KiB ahead and up to 32 entries;
                // others are dropped, and the duplicate ACK that follows lets the client
                // retransmit.
                if (diff < MAX_OOO_WINDOW && session.oooBuffer.size < MAX_OOO_PACKETS) {
                    session.oooBuffer[seq] = payload
                }
                sendControlPacket(session, TCP_ACK)
            }
        }
    }

    /**
     * Moves buffered segments into the outbound queue while one starts exactly at clientNextSeq. A
     * segment that only overlaps that point stays buffered.
     */
    private fun drainOutOfOrder(session: TcpSession) {
        while (true) {
            val payload = session.oooBuffer.remove(session.clientNextSeq) ?: break
            enqueueOutbound(session, payload)
            session.clientNextSeq += payload.size
        }
    }

    /**
     * Every enqueue attempts a write at once; what the socket cannot accept waits for OP_WRITE.
     */
    private fun enqueueOutbound(session: TcpSession, data: ByteArray) {
        session.outboundQueue.addLast(ByteBuffer.wrap(data))
        flushOutboundWrites(session)
    }

    private fun runSelectorLoop() {
        // One buffer of a single MSS, reused for every session's reads; only this thread uses it.
        val readBuffer = ByteBuffer.allocate(MSS_SIZE)
        var lastSweepMs = System.currentTimeMillis()
        while (running) {
            try {
                while (true) {
                    // Queued client work runs before select(), so session maps and interest ops
                    // change only on this thread.
                    val action = pendingActions.poll() ?: break
                    action.run()
                }

                // The 500 ms cap keeps the loop cycling so the sweep still runs when no packets or
                // socket events arrive.
                selector.select(500)
                val keys = selector.selectedKeys().iterator()
                while (keys.hasNext()) {
                    val selKey = keys.next()
                    keys.remove()
                    if (!selKey.isValid) continue
                    val session = selKey.attachment() as? TcpSession ?: continue
                    // Each later step rechecks isValid, because an earlier step may have closed
                    // the session and cancelled the key.
                    if (selKey.isConnectable) finishConnect(session, selKey)
                    if (selKey.isValid && selKey.isWritable) flushOutboundWrites(session)
                    if (selKey.isValid && selKey.isReadable) readFromRemote(session, selKey, readBuffer)
                }

                val nowMs = System.currentTimeMillis()
                if (nowMs - lastSweepMs >= SWEEP_INTERVAL_MS) {
                    lastSweepMs = nowMs
                    sweepSessions(nowMs)
                }
            } catch (e: Exception) {
                // Errors inside one iteration are swallowed and the loop continues; during
                // shutdown they end the loop.
                if (!running) break
            }
        }
    }

    private fun finishConnect(session: TcpSession, selKey: SelectionKey) {
        try {
            // A false result means the connect is still in progress, and the key stays on
            // OP_CONNECT.
            if (session.channel.finishConnect()) {
                selKey.interestOps(SelectionKey.OP_READ)
                sendSynAck(session)
            }
        } catch (e: Exception) {
            // A failed connect is reported to the client as RST+ACK and the session is dropped.
            sendControlPacket(session, TCP_RST or TCP_ACK)
            closeSession(session)
        }
    }

    private fun flushOutboundWrites(session: TcpSession) {
        // Data is held while the upstream connect is pending or the session has no usable key.
        if (session.state == State.CONNECTING) return
        val selKey = session.selectionKey ?: return
        if (!selKey.isValid) return

        try {
            while (session.outboundQueue.isNotEmpty()) {
                val buf = session.outboundQueue.first()
                // A partial write leaves the buffer at the head with its position advanced, and
                // the next attempt resumes from there.
                val written = session.channel.write(buf)
                if (!buf.hasRemaining()) {
                    session.outboundQueue.removeFirst()
                    continue
                }
                // Leftover bytes require OP_WRITE. A zero-byte write means the socket buffer is
                // full, so the flush stops until the selector reports writability.
                selKey.interestOps(selKey.interestOps() or SelectionKey.OP_WRITE)
                if (written == 0) return
            }
            // Queue drained: OP_WRITE is dropped so the selector does not spin, and a pending
            // client FIN may now be forwarded.
            selKey.interestOps(selKey.interestOps() and SelectionKey.OP_WRITE.inv())
            maybeShutdownOutput(session)
        } catch (e: Exception) {
            sendControlPacket(session, TCP_RST or TCP_ACK)
            closeSession(session)
        }
    }

    private fun maybeShutdownOutput(session: TcpSession) {
        // The half-close waits until the client has sent FIN and the outbound queue is empty, so
        // no accepted byte is cut off.
        if (session.clientFinReceived && !session.outputShutdown && session.outboundQueue.isEmpty()) {
            session.outputShutdown = true
            runCatching { session.channel.shutdownOutput() }
            // If the server has already closed its side too, both directions are done.
            if (session.serverFinSent) session.state = State.CLOSING
        }
    }

    private fun readFromRemote(session: TcpSession, selKey: SelectionKey, readBuffer: ByteBuffer) {
        var bytesReadTotal = 0
        // Caps one session at 16 KiB per selector wake-up so a busy connection cannot starve the
        // others.
        while (bytesReadTotal < MAX_READ_PER_TURN) {
            try {
                // Bytes sent but not yet acknowledged. With clientWindow 65535 and 65000 in
                // flight, only 535 bytes may be read; at zero or below, OP_READ is dropped until
                // an ACK restores it.
                val inFlight = session.serverSeq - session.clientLastAck
                val effectiveWindow = session.clientWindow - inFlight
                if (effectiveWindow <= 0) {
                    selKey.interestOps(selKey.interestOps() and SelectionKey.OP_READ.inv())
                    break
                }

                // Each read fits in one segment, so every TUN packet carries at most 1360 bytes of
                // payload.
                val maxRead = minOf(MSS_SIZE, effectiveWindow)
                readBuffer.clear()
                readBuffer.limit(maxRead)
                val read = session.channel.read(readBuffer)
                when {
                    read == 0 -> break
                    // End of stream from the server: FIN+ACK is sent once, and serverSeq moves by
                    // one because FIN takes a sequence number.
                    read < 0 -> {
                        if (!session.serverFinSent) {
                            session.serverFinSent = true
                            session.state = if (session.clientFinReceived) State.CLOSING else State.CLOSE_WAIT
                            sendControlPacket(session, TCP_FIN or TCP_ACK)
                            session.serverSeq += 1
                        }
                        // No further reads after EOF; the session then waits for the client's FIN
                        // and final ACK or the sweep.
                        selKey.interestOps(selKey.interestOps() and SelectionKey.OP_READ.inv())
                        break
                    }
                    else -> {
                        readBuffer.flip()
                        val payload = ByteArray(read)
                        readBuffer.get(payload)
                        session.lastActivityMs = System.currentTimeMillis()
                        val packet = IpPacketParser.buildTcpPacket(
                            srcIp = session.key.dstIp,
                            srcPort = session.key.dstPort,
                            dstIp = session.key.srcIp,
                            dstPort = session.key.srcPort,
                            seq = session.serverSeq,
                            ack = session.clientNextSeq,
                            flags = TCP_PSH or TCP_ACK,
                            window = LOCAL_WINDOW_SIZE,
                            payload = payload,
                            ipId = ipIdCounter.getAndIncrement(),
                        )
                        // The segment was built with the old serverSeq; advancing afterwards keeps
                        // the next segment contiguous.
                        session.serverSeq += read
                        bytesReadTotal += read
                        writeToTun(packet)
                    }
                }
            } catch (e: Exception) {
                // Any read or write failure resets the client and drops the session, which ends
                // this loop.
                sendControlPacket(session, TCP_RST or TCP_ACK)
                closeSession(session)
                break
            }
        }
    }

    private fun sendSynAck(session: TcpSession) {
        // Shared by the immediate-connect and finishConnect paths; the session waits here for the
        // client's ACK.
        session.state = State.SYN_RECEIVED
        val packet = IpPacketParser.buildTcpPacket(
            srcIp = session.key.dstIp,
            srcPort = session.key.dstPort,
            dstIp = session.key.srcIp,
            dstPort = session.key.srcPort,
            seq = session.serverSeq,
            ack = session.clientNextSeq,
            flags = TCP_SYN or TCP_ACK,
            window = LOCAL_WINDOW_SIZE,
            mssOption = MSS_SIZE,
            ipId = ipIdCounter.getAndIncrement(),
        )
        // SYN takes one sequence number, so data after the handshake starts at ISN + 1.
        session.serverSeq += 1
        writeToTun(packet)
    }

    /**
     * Builds a segment without payload from the session's current serverSeq and clientNextSeq; it
     * does not advance either, so callers add any sequence space the flags consume.
     */
    private fun sendControlPacket(session: TcpSession, flags: Int) {
        val packet = IpPacketParser.buildTcpPacket(
            srcIp = session.key.dstIp,
            srcPort = session.key.dstPort,
            dstIp = session.key.srcIp,
            dstPort = session.key.srcPort,
            seq = session.serverSeq,
            ack = session.clientNextSeq,
            flags = flags,
            window = LOCAL_WINDOW_SIZE,
            ipId = ipIdCounter.getAndIncrement(),
        )
        writeToTun(packet)
    }

    /**
     * Builds an RST+ACK from the key alone, for flows with no session or one that failed while
     * opening.
     */
    private fun sendTcpReset(key: TcpKey, seq: Int, ack: Int) {
        val packet = IpPacketParser.buildTcpPacket(
            srcIp = key.dstIp,
            srcPort = key.dstPort,
            dstIp = key.srcIp,
            dstPort = key.srcPort,
            seq = seq,
            ack = ack,
            flags = TCP_RST or TCP_ACK,
            window = 0,
            ipId = ipIdCounter.getAndIncrement(),
        )
        writeToTun(packet)
    }

    /**
     * Runs on the selector thread about every 10 s and removes sessions through the map iterator
     * instead of closeSession.
     */
    private fun sweepSessions(nowMs: Long) {
        val iterator = sessions.values.iterator()
        while (iterator.hasNext()) {
            val session = iterator.next()
            val idleMs = nowMs - session.lastActivityMs
            // Timeouts by state: 15 s for a pending connect, 10 s for CLOSING, 30 s for CLOSE_WAIT
            // and 180 s otherwise. A CONNECTING session idle for 16 s is reset and removed.
            val timeoutMs = when (session.state) {
                State.CONNECTING -> CONNECT_TIMEOUT_MS
                State.CLOSING -> CLOSING_TIMEOUT_MS
                State.CLOSE_WAIT -> CLOSE_WAIT_TIMEOUT_MS
                else -> IDLE_TIMEOUT_MS
            }
            if (idleMs > timeoutMs) {
                if (session.state == State.CONNECTING) {
                    sendControlPacket(session, TCP_RST or TCP_ACK)
                }
                iterator.remove()
                runCatching { session.selectionKey?.cancel() }
                runCatching { session.channel.close() }
            }
        }
    }

    /**
     * Removes the session, cancels its key and closes the channel, ignoring errors. A repeat call
     * on a closed session has no further effect.
     */
    private fun closeSession(session: TcpSession) {
        sessions.remove(session.key)
        runCatching { session.selectionKey?.cancel() }
        runCatching { session.channel.close() }
    }

    companion object {
        private const val LOCAL_WINDOW_SIZE = 0xFFFF
        /**
         * Upper bound on bytes read from one session per selector wake-up.
         */
        private const val MAX_READ_PER_TURN = 16 * 1024
        /**
         * How far ahead of clientNextSeq an early segment may start and still be buffered.
         */
        private const val MAX_OOO_WINDOW = 256 * 1024
        private const val MAX_OOO_PACKETS = 32
        /**
         * Beyond this count, a new SYN evicts the least recently active session.
         */
        private const val MAX_SESSIONS = 256
        /**
         * Also advertised in SYN+ACK as the MSS option and used as the read buffer size.
         */
        private const val MSS_SIZE = 1360
        private const val CONNECT_TIMEOUT_MS = 15_000L
        private const val CLOSING_TIMEOUT_MS = 10_000L
        private const val CLOSE_WAIT_TIMEOUT_MS = 30_000L
        private const val IDLE_TIMEOUT_MS = 180_000L
        /**
         * Minimum spacing between sweeps; a sweep happens only when the loop wakes, at most 500 ms
         * after that spacing has passed.
         */
        private const val SWEEP_INTERVAL_MS = 10_000L
    }
}
