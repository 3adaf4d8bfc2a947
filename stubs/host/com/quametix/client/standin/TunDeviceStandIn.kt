/*
 * Stand-in for the TUN device that VpnService.Builder.establish opens on a phone: Robolectric
 * shadows of VpnService.Builder (records the configuration; establish hands out a descriptor) and
 * of VpnService.protect (true). The descriptor is one end of a connected pair of UDP sockets on
 * loopback, so each read gives one IP packet that the run wrote, each write of the service reaches
 * the run as one datagram, and the service never reads back its own writes.
 */
package com.quametix.client.standin

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.FileDescriptor
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService

class TunDeviceStandIn {
    private val serviceEnd: DatagramChannel = DatagramChannel.open().bind(InetSocketAddress("127.0.0.1", 0))
    private val runEnd: DatagramChannel = DatagramChannel.open().bind(InetSocketAddress("127.0.0.1", 0))

    init {
        serviceEnd.connect(runEnd.localAddress)
        runEnd.connect(serviceEnd.localAddress)
    }

    private val serviceFd = fileDescriptorOf(serviceEnd)

    /** The descriptor the service reads packets from and writes replies to. */
    val descriptor: ParcelFileDescriptor = object : ParcelFileDescriptor(serviceFd) {
        override fun getFileDescriptor(): FileDescriptor = serviceFd

        override fun close() {
            // A closed TUN ends a blocked read: an empty datagram wakes the reader before the
            // socket goes.
            runCatching { runEnd.write(ByteBuffer.allocate(0)) }
            serviceEnd.close()
        }
    }

    /** Puts one raw IP packet on the interface, as an app on the phone would send it. */
    fun write(packet: ByteArray) {
        runEnd.write(ByteBuffer.wrap(packet))
    }

    /** The next packet the service wrote to the interface, or null after timeoutMs. */
    fun read(timeoutMs: Long = 5000): ByteArray? {
        runEnd.socket().soTimeout = timeoutMs.toInt()
        val packet = java.net.DatagramPacket(ByteArray(65535), 65535)
        return try {
            runEnd.socket().receive(packet)
            packet.data.copyOf(packet.length)
        } catch (_: java.net.SocketTimeoutException) {
            null
        }
    }

    fun close() {
        runCatching { descriptor.close() }
        runEnd.close()
    }

    private companion object {
        fun fileDescriptorOf(channel: DatagramChannel): FileDescriptor =
            channel.javaClass.getDeclaredMethod("getFD").apply { isAccessible = true }.invoke(channel) as FileDescriptor
    }
}

/** Records what the service asks of the interface; establish opens a new TunDeviceStandIn. */
@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @RealObject
    private lateinit var realBuilder: VpnService.Builder

    var sessionName: String? = null
    var mtuSize = 0
    val addresses = mutableListOf<String>()
    val routes = mutableListOf<String>()
    val dnsServers = mutableListOf<String>()
    val allowedApplications = mutableListOf<String>()
    val disallowedApplications = mutableListOf<String>()

    @Implementation
    fun setSession(value: String): VpnService.Builder = realBuilder.also { sessionName = value; latest = this }

    @Implementation
    fun setMtu(value: Int): VpnService.Builder = realBuilder.also { mtuSize = value }

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = realBuilder.also { addresses += "$address/$prefixLength" }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = realBuilder.also { routes += "$address/$prefixLength" }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = realBuilder.also { dnsServers += address }

    @Implementation
    fun setMetered(metered: Boolean): VpnService.Builder = realBuilder

    @Implementation
    fun addAllowedApplication(packageName: String): VpnService.Builder = realBuilder.also { allowedApplications += packageName }

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = realBuilder.also { disallowedApplications += packageName }

    @Implementation
    fun establish(): ParcelFileDescriptor = TunDeviceStandIn().also { device = it }.descriptor

    companion object {
        /** The configuration of the last builder and the device its establish opened. */
        @Volatile var latest: ShadowTunBuilder? = null
        @Volatile var device: TunDeviceStandIn? = null
    }
}

/** protect keeps a relay socket off the tunnel; on the host every socket already is. */
@Implements(VpnService::class)
class ShadowProtectingVpnService : ShadowVpnService() {
    @Implementation
    fun protect(socket: DatagramSocket): Boolean = true
}
