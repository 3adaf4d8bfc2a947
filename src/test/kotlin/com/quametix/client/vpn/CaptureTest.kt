/*
 * End-to-end tests of capture through AlbionVpnService under Robolectric. ShadowTunBuilder hands
 * the test the tun device the service builds, so the test can write raw IP packets in and read
 * what the service sends back. The tests cover consent refusal and the status sequence, stopping
 * from the button or the notification, and relaying UDP to GameServerStandIn with parsing,
 * dashboard counts and uploads. They also cover answering a TCP SYN, limiting the tunnel to the
 * installed game's package, and choosing a server from captured packets or an override. The
 * service controller, the device and any opened servers are shared test state that tearDown
 * releases in order.
 */
package com.quametix.client.vpn

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import com.quametix.client.R
import com.quametix.client.click
import com.quametix.client.idleMain
import com.quametix.client.launchApp
import com.quametix.client.logging.LogRepository
import com.quametix.client.model.CaptureTargetMode
import com.quametix.client.model.ClientStatus
import com.quametix.client.model.UserCredentials
import com.quametix.client.network.MarketClientController
import com.quametix.client.openDashboard
import com.quametix.client.resetProcessState
import com.quametix.client.standin.GameServerStandIn
import com.quametix.client.standin.PhotonWriter
import com.quametix.client.standin.ServerStandIns
import com.quametix.client.standin.ShadowProtectingVpnService
import com.quametix.client.standin.ShadowTunBuilder
import com.quametix.client.text
import com.quametix.client.ui.MainActivity
import com.quametix.client.view
import com.quametix.client.waitUntil
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class, ShadowProtectingVpnService::class])
class CaptureTest {

    /**
     * Both addresses are turned into big-endian ints, the form IpPacketParser's builders and
     * parsed packets use for source and destination.
     */
    private val phone = IpPacketParser.readInt(InetAddress.getByName("10.215.173.1").address, 0)
    private val loopback = IpPacketParser.readInt(InetAddress.getLoopbackAddress().address, 0)
    /**
     * Resources a test opens. tearDown closes them after the service and the device.
     */
    private val closing = mutableListOf<AutoCloseable>()
    private var service: ServiceController<AlbionVpnService>? = null

    @After
    fun tearDown() {
        // The service is destroyed before its device is closed. The device lives in
        // ShadowTunBuilder's static field, so clearing it keeps the next test from finding a
        // leftover one.
        service?.destroy()
        ShadowTunBuilder.device?.close()
        ShadowTunBuilder.device = null
        closing.forEach { it.close() }
        resetProcessState()
    }

    private fun MainActivity.startCapture(): AlbionVpnService {
        // The click only queues the service intent. The test builds the service from that intent
        // and runs onCreate and onStartCommand itself, because Robolectric does not start services
        // on its own.
        click(R.id.btnStartClient)
        val start = shadowOf(application).nextStartedService
        assertEquals(AlbionVpnService.ACTION_START, start.action)
        service = Robolectric.buildService(AlbionVpnService::class.java, start).create().startCommand(0, 1)
        idleMain()
        return service!!.get()
    }

    /** Hands the service the intent that the app or the notification sent it. */
    private fun deliver(intent: Intent) {
        // Start id 2 follows the id 1 given to the first command.
        service!!.withIntent(intent).startCommand(0, 2)
        idleMain()
    }

    private fun installGame(withLauncher: Boolean): String {
        // The first candidate package is installed. With a launcher activity added, the launch
        // button can resolve an intent to it.
        val packageName = AlbionVpnService.ALBION_PACKAGE_CANDIDATES.first()
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        packageManager.installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName }
        })
        if (withLauncher) {
            val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName)
            packageManager.addResolveInfoForIntent(launcher, ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { this.packageName = packageName; name = "$packageName.Main" }
            })
        }
        return packageName
    }

    @Test
    fun startAsksConsentThenListensAndStopsFromTheButtonOrTheNotification() {
        val activity = launchApp().openDashboard()
        val controller = MarketClientController.getInstance(activity)
        val seen = CopyOnWriteArrayList<ClientStatus>()
        // The Unconfined collector runs on the emitting thread and records each status as it is
        // set, so the test sees the transitions and not only the latest value.
        val watcher = CoroutineScope(Dispatchers.Unconfined).apply { launch { controller.status.collect { seen += it } } }

        activity.click(R.id.btnStartClient)
        val consent = shadowOf(activity).nextStartedActivityForResult
        assertNotNull(consent)
        // Cancelling the consent dialog makes the launcher callback set ERROR.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        idleMain()
        assertEquals(ClientStatus.ERROR, controller.status.value)

        // With prepare returning null, consent counts as given, so the next start goes straight to
        // the service.
        ShadowVpnService.setPrepareResult(null)
        val running = activity.startCapture()
        // STOPPED is the initial value and ERROR comes from the refusal. CONNECTING then LISTENING
        // follow the real start.
        assertEquals(listOf(ClientStatus.STOPPED, ClientStatus.ERROR, ClientStatus.CONNECTING, ClientStatus.LISTENING), seen)
        watcher.cancel()
        assertFalse(activity.view<View>(R.id.btnStartClient).isEnabled)
        assertTrue(activity.view<View>(R.id.btnStopClient).isEnabled)
        assertEquals("Ağ Paketleri Dinleniyor", activity.text(R.id.tvStatusText))
        assertEquals("Tüm Cihaz Trafiği (TUN)", activity.text(R.id.tvNetworkFooter))
        val tunnel = ShadowTunBuilder.latest!!
        // The tunnel gets a single /32 address and a default IPv4 route, and this app's own
        // package is excluded from it.
        assertEquals(listOf("10.215.173.1/32", "0.0.0.0/0", "com.quametix.client"), listOf(tunnel.addresses[0], tunnel.routes[0], tunnel.disallowedApplications[0]))
        val notification = shadowOf(running).lastForegroundNotification
        assertNotNull(notification)

        activity.click(R.id.btnStopClient)
        // The stop button only sends an intent, and deliver hands it to the running service.
        deliver(shadowOf(activity.application).nextStartedService)
        assertEquals(ClientStatus.STOPPED, controller.status.value)
        assertEquals("Durduruldu", activity.text(R.id.tvStatusText))
        assertTrue(activity.view<View>(R.id.btnStartClient).isEnabled)
        assertEquals("Ağ dinleyici durduruldu.", LogRepository.logs.value.first().message)

        activity.startCapture()
        assertEquals(ClientStatus.LISTENING, controller.status.value)
        // The notification's first action holds a pending intent whose saved intent stops the
        // service the same way.
        deliver(shadowOf(notification.actions[0].actionIntent).savedIntent)
        assertEquals(ClientStatus.STOPPED, controller.status.value)
    }

    @Test
    fun capturedGameTrafficIsRelayedParsedShownAndUploaded() {
        val servers = ServerStandIns(mapOf("ayla" to "gizli-sifre")).also { closing += it }
        val offer = """{"Id":11,"ItemTypeId":"T5_BAG","LocationId":"3005","UnitPriceSilver":42000,"Amount":1}"""
        // The game server answers a join with the player and location, and serves one offer and
        // one request whose id is 12.
        closing += GameServerStandIn("Ayla", "3005", offers = listOf(offer), requests = listOf(offer.replace("11", "12")))
        val activity = launchApp()
        val controller = MarketClientController.getInstance(activity)
        // The user signs in before capture starts, so private uploads have a license.
        runBlocking { controller.authService.login(UserCredentials("ayla", "gizli-sifre")) }
        activity.openDashboard()
        ShadowVpnService.setPrepareResult(null)
        activity.startCapture()
        val tun = ShadowTunBuilder.device!!

        fun ask(operationCode: Int) {
            val request = PhotonWriter.packet(PhotonWriter.reliable(PhotonWriter.OPERATION_REQUEST, PhotonWriter.request(operationCode, emptyMap())))
            // Each request is wrapped as a UDP datagram from the phone's tunnel address to
            // loopback port 5056 and written into the tun, as outgoing game traffic would be. The
            // IP id is set to the operation code.
            tun.write(IpPacketParser.buildUdpPacket(phone, 40000, loopback, 5056, request, ipId = operationCode))
        }
        ask(GameServerStandIn.JOIN)
        waitUntil("the join") { activity.text(R.id.tvLocationName) == "Konum: Caerleon - Pazar" }
        assertEquals("Oyuncu: Ayla", activity.text(R.id.tvPlayerName))
        // The game's answer comes out of the tun with addresses and ports swapped, which shows the
        // service relays in both directions.
        val reply = IpPacketParser.parseIpv4Packet(tun.read()!!, 1500)!!
        assertEquals(listOf(loopback, 5056, phone, 40000), listOf(reply.srcIp, reply.srcPort, reply.dstIp, reply.dstPort))

        ask(GameServerStandIn.OFFERS)
        ask(GameServerStandIn.REQUESTS)
        ask(GameServerStandIn.GOLD)
        // Offers, requests and gold each reach a count of 1, and two private orders, the offer and
        // the request, reach the servers.
        waitUntil("the market counts") {
            activity.text(R.id.tvOffersCount).endsWith(" 1") && activity.text(R.id.tvRequestsCount).endsWith(" 1") &&
                activity.text(R.id.tvGoldCount).endsWith(" 1") && servers.privateOrders.size == 2
        }
        // Three uploads succeed in total.
        waitUntil("the uploads") { controller.stats.value.successCount == 3 }
        assertEquals("Başarılı: 3", activity.text(R.id.tvSuccessCount))
        assertEquals(42000, servers.privateOrders[0].getLong("UnitPriceSilver"))
        assertEquals(8L, controller.stats.value.packetsCollected) // four requests out, four answers back

        // A SYN sent through the tun to a real loopback listening socket must come back as
        // SYN+ACK. Its acknowledgement is 1001, one past the client's initial sequence number of
        // 1000.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            tun.write(IpPacketParser.buildTcpPacket(phone, 50000, loopback, server.localPort, 1000, 0, IpPacketParser.TCP_SYN, 65535))
            // The game's later answers are still queued on the interface ahead of it.
            val synAck = generateSequence { tun.read() }.map { IpPacketParser.parseIpv4Packet(it, it.size)!! }.first { it.protocol == 6 }
            assertEquals(listOf(IpPacketParser.TCP_SYN or IpPacketParser.TCP_ACK, 1001), listOf(synAck.tcpFlags, synAck.tcpAck))
        }
    }

    @Test
    fun installedGameShowsTheTargetSwitchAndLaunchButtonAndLimitsTheTunnel() {
        val withoutGame = launchApp().openDashboard()
        // Without the game installed, the target switch and launch button are hidden and the
        // missing notice shows.
        assertEquals(View.GONE, withoutGame.view<View>(R.id.switchAllTraffic).visibility)
        assertEquals(View.VISIBLE, withoutGame.view<View>(R.id.tvAlbionMissingNotice).visibility)
        assertEquals(View.GONE, withoutGame.view<View>(R.id.btnLaunchAlbion).visibility)
        resetProcessState()

        val game = installGame(withLauncher = true)
        val activity = launchApp().openDashboard()
        val controller = MarketClientController.getInstance(activity)
        val switch = activity.view<SwitchCompat>(R.id.switchAllTraffic)
        assertEquals(View.VISIBLE, switch.visibility)
        assertEquals(View.GONE, activity.view<View>(R.id.tvAlbionMissingNotice).visibility)
        // Each click of the switch toggles between ALL_TRAFFIC and ALBION_ONLY, and the info text
        // follows the mode.
        switch.performClick(); idleMain()
        assertEquals(CaptureTargetMode.ALL_TRAFFIC, controller.captureTargetMode.value)
        assertEquals("Tüm TCP Trafiği", activity.text(R.id.tvCaptureTargetInfo))
        switch.performClick(); idleMain()
        assertEquals(CaptureTargetMode.ALBION_ONLY, controller.captureTargetMode.value)

        activity.click(R.id.btnLaunchAlbion)
        // The launch button starts an activity in the installed game's package.
        assertEquals(game, shadowOf(activity).nextStartedActivity.`package`)

        ShadowVpnService.setPrepareResult(null)
        activity.startCapture()
        // In ALBION_ONLY mode the tunnel allows only the game's package, and the footer names it.
        assertEquals(listOf(game), ShadowTunBuilder.latest!!.allowedApplications)
        assertEquals("Hedef: $game (TUN)", activity.text(R.id.tvNetworkFooter))
    }

    @Test
    fun automaticServerDetectionNeedsTwelvePacketsAndAnOverrideAlwaysWins() {
        val controller = MarketClientController.getInstance(launchApp())
        val emptyPacket = PhotonWriter.packet()
        controller.setServerOverride("Americas")
        // After switching back to Auto, the server keeps the last name, Americas, for 11 packets
        // from 127.0.0.1. The twelfth packet settles detection on Europe.
        controller.setServerOverride("Auto")
        repeat(11) { controller.onPhotonPacketCaptured(emptyPacket, "127.0.0.1") }
        assertEquals("Americas", controller.stats.value.server)
        controller.onPhotonPacketCaptured(emptyPacket, "127.0.0.1")
        assertEquals("Europe", controller.stats.value.server)

        // An explicit override keeps its name whatever packets arrive. Every captured packet still
        // counts, so 12 plus 12 gives 24.
        controller.setServerOverride("Asia")
        repeat(12) { controller.onPhotonPacketCaptured(emptyPacket, "127.0.0.1") }
        assertEquals("Asia", controller.stats.value.server)
        assertEquals(24L, controller.stats.value.packetsCollected)
    }
}
