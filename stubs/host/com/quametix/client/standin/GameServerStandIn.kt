/*
 * Stand-in for the game server (a plain stand-in, not the game): a UDP server on loopback that
 * answers each operation request with a Photon packet in the layout that PhotonParser and
 * Protocol18Deserializer read, carrying the response that the market receiver handles: the join
 * (player, location), market offers (81) or requests (82) with the JSON order strings it was given,
 * item history (95) and gold (250).
 */
package com.quametix.client.standin

import com.quametix.client.photon.NumberSerializer
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress

class GameServerStandIn(
    private val playerName: String,
    private val location: String,
    private val offers: List<String> = emptyList(),
    private val requests: List<String> = emptyList(),
    port: Int = 5056,
) : AutoCloseable {
    private val socket = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
    val port: Int get() = socket.localPort

    private val thread = Thread({ serve() }, "GameServerStandIn").apply { isDaemon = true; start() }

    private fun serve() {
        val buffer = ByteArray(65535)
        while (!socket.isClosed) {
            val datagram = DatagramPacket(buffer, buffer.size)
            runCatching { socket.receive(datagram) }.onFailure { return }
            val answer = answer(PhotonWriter.requestOperationCode(datagram.data, datagram.length) ?: continue) ?: continue
            val packet = PhotonWriter.packet(PhotonWriter.reliable(PhotonWriter.OPERATION_RESPONSE, answer))
            socket.send(DatagramPacket(packet, packet.size, datagram.socketAddress))
        }
    }

    private fun answer(operationCode: Int): ByteArray? = when (operationCode) {
        JOIN -> PhotonWriter.response(JOIN, mapOf(2 to playerName, 8 to location, 253 to JOIN.toByte()))
        OFFERS -> PhotonWriter.response(OFFERS, mapOf(0 to offers.toTypedArray(), 253 to OFFERS.toByte()))
        REQUESTS -> PhotonWriter.response(REQUESTS, mapOf(0 to requests.toTypedArray(), 253 to REQUESTS.toByte()))
        ITEM_HISTORY -> PhotonWriter.response(ITEM_HISTORY, mapOf(7 to location, 253 to ITEM_HISTORY.toByte()))
        GOLD -> PhotonWriter.response(GOLD, mapOf(253 to GOLD.toByte()))
        else -> null
    }

    override fun close() {
        socket.close()
        thread.join(1000)
    }

    companion object {
        const val JOIN = 2
        const val OFFERS = 81
        const val REQUESTS = 82
        const val ITEM_HISTORY = 95
        const val GOLD = 250
    }
}

/** Writes Photon packets: a 12-byte header, 12-byte command headers and Protocol18 values. */
object PhotonWriter {
    const val OPERATION_REQUEST = 2
    const val OPERATION_RESPONSE = 3
    private const val SEND_RELIABLE = 6
    private const val HEADER_LENGTH = 12

    fun packet(vararg commands: ByteArray, flags: Int = 0): ByteArray = ByteArrayOutputStream().apply {
        write(byteArrayOf(0, 1, flags.toByte(), commands.size.toByte()))
        write(ByteArray(8))
        commands.forEach { write(it) }
    }.toByteArray()

    fun command(type: Int, body: ByteArray): ByteArray = ByteArrayOutputStream().apply {
        write(byteArrayOf(type.toByte(), 0, 1, 0))
        writeInt(HEADER_LENGTH + body.size)
        writeInt(1)
        write(body)
    }.toByteArray()

    fun reliable(messageType: Int, message: ByteArray): ByteArray =
        command(SEND_RELIABLE, byteArrayOf(0xF3.toByte(), messageType.toByte()) + message)

    fun request(operationCode: Int, parameters: Map<Int, Any>): ByteArray =
        byteArrayOf(operationCode.toByte()) + table(parameters)

    /** Return code 0 (little-endian) and a null debug message, then the parameters. */
    fun response(operationCode: Int, parameters: Map<Int, Any>): ByteArray =
        byteArrayOf(operationCode.toByte(), 0, 0, 8) + table(parameters)

    fun table(parameters: Map<Int, Any>): ByteArray = ByteArrayOutputStream().apply {
        write(parameters.size)
        parameters.forEach { (key, value) -> write(key); write(value(value)) }
    }.toByteArray()

    /** A type code and its value: String 7, Byte 3, Int 9 (zig-zag), Array<String> 71. */
    fun value(value: Any): ByteArray = ByteArrayOutputStream().apply {
        when (value) {
            is String -> { write(7); writeString(value) }
            is Byte -> { write(3); write(value.toInt()) }
            is Int -> { write(9); writeVarInt(((value shl 1) xor (value shr 31)).toLong() and 0xFFFF_FFFFL) }
            is Array<*> -> { write(71); writeVarInt(value.size.toLong()); value.forEach { writeString(it as String) } }
            else -> throw IllegalArgumentException("No Protocol18 writer for $value")
        }
    }.toByteArray()

    /** The operation code of a packet whose first command is a reliable operation request. */
    fun requestOperationCode(packet: ByteArray, length: Int): Int? {
        val at = HEADER_LENGTH + HEADER_LENGTH
        if (length <= at + 2 || packet[HEADER_LENGTH].toInt() != SEND_RELIABLE || packet[at + 1].toInt() != OPERATION_REQUEST) return null
        return packet[at + 2].toInt() and 0xFF
    }

    fun ByteArrayOutputStream.writeVarInt(value: Long) {
        var rest = value
        while (rest >= 0x80) { write(((rest and 0x7F) or 0x80).toInt()); rest = rest ushr 7 }
        write(rest.toInt())
    }

    private fun ByteArrayOutputStream.writeString(text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        writeVarInt(bytes.size.toLong())
        write(bytes)
    }

    private fun ByteArrayOutputStream.writeInt(value: Int) {
        write(ByteArray(4).also { NumberSerializer.writeInt(value, it, 0) })
    }
}
