/*
 * Feeds packets built with PhotonWriter into AlbionMarketPhotonReceiver. Each listener callback is
 * recorded as a short string, so a test can compare the returned PacketStatus with the exact calls
 * made. The cases cover a CRC-flagged packet, fragmented reliable commands joined out of order, an
 * unreliable command, a disconnect, a truncated packet, and Protocol18Deserializer's value
 * encodings, including counts that exceed the input. NumberSerializer writes the big-endian ints
 * that the CRC field and the fragment and command headers need.
 */
package com.quametix.client.photon

import com.quametix.client.model.RawMarketOrder
import com.quametix.client.standin.PhotonWriter
import com.quametix.client.standin.PhotonWriter.writeVarInt
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.CRC32
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhotonParserTest {

    /**
     * JUnit builds a fresh instance for each test, so each test starts with an empty calls list.
     */
    private val calls = mutableListOf<String>()
    private val receiver = AlbionMarketPhotonReceiver(object : MarketPacketListener {
        override fun onJoinResponseReceived(playerName: String, location: String) { calls += "join $playerName $location" }
        override fun onItemHistoryReceived(location: String) { calls += "history $location" }
        override fun onMarketOffersReceived(orders: List<RawMarketOrder>) { calls += "offers ${orders.map { it.id }}" }
        override fun onMarketRequestsReceived(orders: List<RawMarketOrder>) { calls += "requests ${orders.map { it.id }}" }
        override fun onGoldHistoryReceived() { calls += "gold" }
    })

    /**
     * The tests expect goldResponse to produce the gold callback. offersResponse holds three order
     * strings: a full one, one that is not JSON, and one with only a lowercase id.
     */
    private val goldResponse = PhotonWriter.response(250, mapOf(253 to 250.toByte()))
    private val offersResponse = PhotonWriter.response(
        81, mapOf(0 to arrayOf("""{"Id":7,"ItemTypeId":"T4_BAG","LocationId":"3005"}""", "not json", """{"id":8}"""), 253 to 81.toByte())
    )

    @Test
    fun crcFlaggedPacketIsCheckedAgainstItsCrcField() {
        // The checksum is taken while the CRC field at offset 8 is still zero, and is then written
        // into that field.
        val packet = PhotonWriter.packet(PhotonWriter.reliable(PhotonWriter.OPERATION_RESPONSE, goldResponse), flags = 0xCC)
        // The field holds the CRC-32 of the packet with the field zeroed, without the final inversion.
        val crc = CRC32().apply { update(packet) }.value xor 0xFFFFFFFFL
        NumberSerializer.writeInt(crc.toInt(), packet, 8)
        assertEquals(PacketStatus.SUCCESS, receiver.receivePacket(packet))
        assertEquals(listOf("gold"), calls)

        // Changing the last byte after the CRC is written must make the check fail and suppress
        // any callback.
        packet[packet.size - 1] = (packet[packet.size - 1] + 1).toByte()
        assertEquals(PacketStatus.INVALID_CRC, receiver.receivePacket(packet))
        assertEquals(listOf("gold"), calls)
    }

    @Test
    fun fragmentsAreJoinedInAnyOrderAndBadJsonOrdersAreSkipped() {
        val body = byteArrayOf(0xF3.toByte(), PhotonWriter.OPERATION_RESPONSE.toByte()) + offersResponse
        // Cuts at 10 and 25 split the body into three fragments that together cover it exactly.
        val cuts = listOf(0, 10, 25, body.size)
        val fragments = (0 until 3).map { n ->
            val out = ByteArrayOutputStream()
            // Each fragment header holds five big-endian ints: the same 42 in all three, the count
            // 3, the fragment number, the total body length and this fragment's start offset.
            listOf(42, 3, n, body.size, cuts[n]).forEach { out.write(int(it)) }
            out.write(body.copyOfRange(cuts[n], cuts[n + 1]))
            PhotonWriter.packet(PhotonWriter.command(8, out.toByteArray()))
        }
        // Fragments 2 and 0 are accepted with no callback. The body is parsed only when fragment 1
        // completes it. The non-JSON order is skipped, and the lowercase id still yields order 8.
        assertEquals(PacketStatus.SUCCESS, receiver.receivePacket(fragments[2]))
        assertEquals(PacketStatus.SUCCESS, receiver.receivePacket(fragments[0]))
        assertTrue(calls.isEmpty())
        assertEquals(PacketStatus.SUCCESS, receiver.receivePacket(fragments[1]))
        assertEquals(listOf("offers [7, 8]"), calls)
    }

    @Test
    fun unreliableDisconnectAndTruncatedCommands() {
        val join = PhotonWriter.response(2, mapOf(2 to "Ayla", 8 to "3005"))
        // A type-7 command has a 4-byte int before the 0xF3 marker and message type 3.
        val unreliable = PhotonWriter.command(7, int(9) + byteArrayOf(0xF3.toByte(), 3) + join)
        assertEquals(PacketStatus.SUCCESS, receiver.receivePacket(PhotonWriter.packet(unreliable)))
        assertEquals(listOf("join Ayla 3005"), calls)

        // A type-4 command with an empty payload gives DISCONNECT_COMMAND.
        assertEquals(PacketStatus.DISCONNECT_COMMAND, receiver.receivePacket(PhotonWriter.packet(PhotonWriter.command(4, ByteArray(0)))))

        val whole = PhotonWriter.packet(PhotonWriter.reliable(PhotonWriter.OPERATION_RESPONSE, goldResponse))
        // Dropping the last three bytes of a whole packet gives INVALID_HEADER, and the call list
        // stays unchanged.
        assertEquals(PacketStatus.INVALID_HEADER, receiver.receivePacket(whole.copyOf(whole.size - 3)))
        assertEquals(listOf("join Ayla 3005"), calls)
    }

    @Test
    fun protocol18ValuesAndCountsBeyondThePayload() {
        fun read(bytes: ByteArray) = Protocol18Deserializer.deserialize(ByteArrayInputStream(bytes))
        // Text with non-ASCII characters comes back unchanged, and so does a string array.
        assertEquals("Fort Sterling – ğ", read(PhotonWriter.value("Fort Sterling – ğ")))
        assertArrayEquals(arrayOf("a", "bc"), read(PhotonWriter.value(arrayOf("a", "bc"))) as Array<*>)
        assertEquals((-7).toByte(), read(PhotonWriter.value((-7).toByte())))
        // A negative and a positive int both come back intact.
        assertEquals(-300, read(PhotonWriter.value(-300)))
        assertEquals(300, read(PhotonWriter.value(300)))
        // Dictionary<string, int>: both type codes once, then the count and the bare entries.
        val dictionary = ByteArrayOutputStream().apply {
            // After the count 1 comes the key as length 1 and 'k'. The value 1234 is written as
            // the varint 2468, the zigzag form that maps a positive value to twice itself.
            write(byteArrayOf(20, 7, 9, 1, 1, 'k'.code.toByte())); writeVarInt(2468)
        }.toByteArray()
        assertEquals(mapOf("k" to 1234), read(dictionary))

        // Type 71 declares 1000 entries but only two bytes follow, and an unknown type 99 is read.
        // Both must throw IllegalArgumentException.
        val tooMany = ByteArrayOutputStream().apply { write(71); writeVarInt(1000); write(byteArrayOf(1, 'x'.code.toByte())) }
        assertThrows(IllegalArgumentException::class.java) { read(tooMany.toByteArray()) }
        assertThrows(IllegalArgumentException::class.java) { read(byteArrayOf(99)) }
    }

    /**
     * Four big-endian bytes, the width used by the CRC field, the fragment headers and the
     * unreliable command prefix.
     */
    private fun int(value: Int) = ByteArray(4).also { NumberSerializer.writeInt(value, it, 0) }
}
