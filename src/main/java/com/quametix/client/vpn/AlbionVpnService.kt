/*
 * Runs a foreground VpnService that routes either all device traffic or only an installed game
 * package's traffic into a TUN interface and relays it back out. startVpnService configures and
 * establishes the interface, creates the UDP and TCP relays and a single-thread executor, then
 * starts a reader thread. That thread parses IPv4 packets and hands each UDP or TCP packet to the
 * matching relay. The relays send through protected sockets and write replies back through
 * writePacketToTun. The isRunning flag gates both reading and writing, and stopVpnService is the
 * one teardown path, used by stop intents, revocation, destruction and start failures.
 */
package com.quametix.client.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import com.quametix.client.R
import com.quametix.client.logging.LogRepository
import com.quametix.client.model.CaptureTargetMode
import com.quametix.client.model.ClientStatus
import com.quametix.client.network.MarketClientController
import com.quametix.client.ui.MainActivity
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.Inet4Address
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Ham IP paket yakalama servisi.
 *
 * - Android `VpnService` üzerinden tüm cihaz trafiği veya Albion-only hedefi için açılır.
 * - `ParcelFileDescriptor` üzerinden ham IP paketleri okunur; IPv4 UDP/TCP ayrıştırılıp relay'lere verilir.
 * - UDP relay'in yakaladığı Photon yükleri tek iş parçacıklı bir executor üzerinden controller'a iletilir.
 */
class AlbionVpnService : VpnService() {

    /**
     * Writes from different relay callbacks go through this lock, so each packet reaches the
     * descriptor as one whole write.
     */
    private val tunWriteLock = Any()
    /**
     * Set true only after the descriptor and relays exist. stopVpnService clears it with
     * getAndSet, which ends the read loop and makes later writes return early.
     */
    private val isRunning = AtomicBoolean(false)
    private var tunInterface: ParcelFileDescriptor? = null
    /**
     * Wraps tunInterface's descriptor and is nulled on stop, so writePacketToTun has nothing left
     * to write to.
     */
    private var tunOutputStream: FileOutputStream? = null
    private var readerThread: Thread? = null

    private var udpRelay: UdpRelayManager? = null
    private var tcpRelay: TcpRelayManager? = null
    /**
     * A single worker delivers captured payloads to the controller one at a time in submission
     * order, off the reader and relay threads.
     */
    private var photonExecutor: ExecutorService? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification's stop action arrives here; START_NOT_STICKY keeps the system from
        // recreating the service afterwards.
        if (intent?.action == ACTION_STOP) {
            stopVpnService()
            return START_NOT_STICKY
        }

        // Repeated start commands while running are ignored, so there is only ever one interface
        // and one reader thread.
        if (!isRunning.get()) {
            startVpnService()
        }
        // If the system recreates a sticky service, the intent is null, so it falls through to the
        // start branch.
        return START_STICKY
    }

    override fun onRevoke() {
        LogRepository.warning("VPN izni sistem tarafından iptal edildi.", "Sistem")
        // Tearing down before the base call closes the descriptor and relays as soon as the system
        // withdraws the VPN permission.
        stopVpnService()
        super.onRevoke()
    }

    override fun onDestroy() {
        // A second stopVpnService call is tolerated: the fields are already null and every close
        // is wrapped in runCatching.
        stopVpnService()
        super.onDestroy()
    }

    private fun startVpnService() {
        val controller = MarketClientController.getInstance(this)
        controller.updateStatus(ClientStatus.CONNECTING)

        ensureNotificationChannel()
        // Going foreground before building the tunnel keeps the service in the foreground while
        // establish runs.
        startForeground(
            NOTIFICATION_ID,
            buildNotification("Ağ Arayüzüne Bağlanıyor...")
        )

        try {
            val builder = Builder()
                .setSession("QuameTix Market Client")
                .setMtu(TUN_MTU)
                .addAddress("10.215.173.1", 32)
                .addRoute("0.0.0.0", 0)

            // API 29+ cihazlarda tünel ölçülü ağ olarak işaretlenmez.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                builder.setMetered(false)
            }

            // Each add is wrapped because addDnsServer throws on an address it rejects, and one
            // bad resolver should not abort the start.
            val dnsServers = resolveIpv4DnsServers()
            dnsServers.forEach { dns ->
                runCatching {
                    builder.addDnsServer(dns)
                }
            }

            // This must run before establish, because the allowed and disallowed application lists
            // are part of the builder's configuration.
            val targetDescription = ensureTargetApplication(builder, controller.captureTargetMode.value)

            // establish returns null when the app has no VPN consent, which ends the start without
            // creating relays.
            val descriptor = builder.establish()
            if (descriptor == null) {
                controller.updateStatus(ClientStatus.ERROR)
                LogRepository.error("VPN arayüzü oluşturulamadı. Lütfen VPN iznini onaylayın.", "Sistem")
                stopForeground(true)
                stopSelf()
                return
            }

            tunInterface = descriptor
            tunOutputStream = FileOutputStream(descriptor.fileDescriptor)
            // The UDP callback captures this local executor rather than reading the photonExecutor
            // field.
            val photonWorker = Executors.newSingleThreadExecutor()
            photonExecutor = photonWorker

            // Relay sockets go through protect, so their own traffic leaves on the real network
            // instead of looping back into the tunnel.
            udpRelay = UdpRelayManager(
                protectSocket = { socket -> protect(socket) },
                writeToTun = { packet -> writePacketToTun(packet) },
                onPhotonPacket = { payload, remoteIp ->
                    photonWorker.execute {
                        controller.onPhotonPacketCaptured(payload, remoteIp)
                    }
                }
            )
            tcpRelay = TcpRelayManager(
                protectSocket = { socket -> protect(socket) },
                writeToTun = { packet -> writePacketToTun(packet) },
            )

            // The flag must be true before the thread starts, or runTunReadLoop would exit at
            // once.
            isRunning.set(true)
            readerThread = Thread(
                { runTunReadLoop(descriptor) },
                "YoianTunReader"
            ).apply {
                priority = Thread.MAX_PRIORITY
                start()
            }

            // The description passed here is the string returned by ensureTargetApplication, which
            // reports whether the tunnel is per-app or device-wide.
            controller.updateStatus(ClientStatus.LISTENING, targetDescription)
            val modeLabel = if (controller.isPrivateMode.value) "🔒 Özel Mod (QuameTix)" else "🌐 Genel Mod (AODP)"
            LogRepository.success(
                "Ağ paketleri dinleniyor ($modeLabel • $targetDescription). Pazar verileri toplanmaya hazır.",
                "Sistem"
            )
            updateNotification("Aktif Dinleme ($modeLabel)")
        } catch (e: Exception) {
            // Any builder, establish or relay failure lands here, and the full teardown releases
            // whatever was already created.
            controller.updateStatus(ClientStatus.ERROR)
            LogRepository.error("VPN başlatma hatası: ${e.localizedMessage ?: "Bilinmeyen hata"}", "Sistem")
            stopVpnService()
        }
    }

    private fun ensureTargetApplication(
        builder: Builder,
        targetMode: CaptureTargetMode,
    ): String {
        // In ALBION_ONLY mode with an installed candidate, the tunnel is limited to that app. If
        // addAllowedApplication throws, capture falls back to full-device mode without logging a
        // warning. If no candidate is installed, it also falls back, but with the warning below.
        if (targetMode == CaptureTargetMode.ALBION_ONLY) {
            val packageName = findInstalledAlbionPackage(this)
            if (packageName != null) {
                return try {
                    builder.addAllowedApplication(packageName)
                    "Hedef: $packageName (TUN)"
                } catch (_: PackageManager.NameNotFoundException) {
                    applyAllTrafficExclusions(builder)
                }
            }
            LogRepository.warning(
                "Albion Online paketi bulunamadı; Tüm Cihaz Trafiği modunda dinleniyor.",
                "Sistem",
            )
        }

        return applyAllTrafficExclusions(builder)
    }

    private fun resolveIpv4DnsServers(): List<String> {
        val resolved = linkedSetOf<String>()

        // Any failure while querying connectivity leaves only the fallback resolvers.
        runCatching {
            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val activeNetwork = connectivityManager?.activeNetwork
            val linkProperties = if (connectivityManager != null && activeNetwork != null) {
                connectivityManager.getLinkProperties(activeNetwork)
            } else {
                null
            }
            linkProperties?.dnsServers
                ?.filterIsInstance<Inet4Address>()
                ?.filterNot { it.isLoopbackAddress || it.isLinkLocalAddress }
                ?.mapNotNull { it.hostAddress?.takeIf(String::isNotBlank) }
                ?.forEach(resolved::add)
        }

        resolved += "8.8.8.8"
        resolved += "1.1.1.1"

        return resolved.take(3)
    }

    /**
     * Tüm cihaz trafiği yönlendirilir; yalnızca bu uygulama VPN'den muaf tutulur.
     */
    private fun applyAllTrafficExclusions(builder: Builder): String {
        // Excluding this app keeps its own traffic, including relay sockets, out of the tunnel.
        // The call is wrapped because addDisallowedApplication throws NameNotFoundException for an
        // unknown package.
        runCatching {
            builder.addDisallowedApplication(packageName)
        }
        return "Tüm Cihaz Trafiği (TUN)"
    }

    /**
     * Each read returns one packet from the TUN descriptor into a buffer much larger than the MTU.
     * A negative count means end of stream and stops the loop, while zero simply retries.
     */
    private fun runTunReadLoop(pfd: ParcelFileDescriptor) {
        val input = FileInputStream(pfd.fileDescriptor)
        val buffer = ByteArray(32768)
        // One reassembler lives for the whole loop, so fragment state carries across reads.
        val reassembler = IpFragmentReassembler()

        try {
            while (isRunning.get()) {
                val bytesRead = input.read(buffer)
                if (bytesRead <= 0) {
                    if (bytesRead < 0) break
                    continue
                }

                // A null parse result is skipped without touching either relay.
                val packet = IpPacketParser.parseIpv4Packet(buffer, bytesRead, reassembler) ?: continue
                // Protocols other than UDP and TCP have no branch here, so those packets are
                // dropped.
                when (packet.protocol) {
                    IpPacketParser.PROTOCOL_UDP -> udpRelay?.handleOutboundPacket(packet)
                    IpPacketParser.PROTOCOL_TCP -> tcpRelay?.handleOutboundPacket(packet)
                }
            }
        } catch (_: Exception) {
            // Closing the descriptor during stop also ends the loop, but the flag is already false
            // by then, so only unexpected failures are logged.
            if (isRunning.get()) {
                LogRepository.warning("TUN okuma döngüsü sonlandı.", "Sistem")
            }
        }
    }

    /**
     * The flag and stream are checked outside the lock; a write that fails after the descriptor
     * closes is swallowed.
     */
    private fun writePacketToTun(packet: ByteArray) {
        if (!isRunning.get()) return
        val stream = tunOutputStream ?: return
        synchronized(tunWriteLock) {
            try {
                stream.write(packet)
            } catch (_: Exception) {
            }
        }
    }

    private fun stopVpnService() {
        // wasRunning makes the "stopped" log appear only for the call that actually turned the
        // service off.
        val wasRunning = isRunning.getAndSet(false)

        // The descriptor is closed first because that is what unblocks the reader's pending read;
        // interrupting the thread alone does not.
        runCatching { tunInterface?.close() }
        tunInterface = null
        tunOutputStream = null

        runCatching { readerThread?.interrupt() }
        readerThread = null

        runCatching { udpRelay?.close() }
        udpRelay = null

        runCatching { tcpRelay?.close() }
        tcpRelay = null

        // shutdownNow discards any payloads still queued and not yet handed to the controller.
        runCatching { photonExecutor?.shutdownNow() }
        photonExecutor = null

        val controller = MarketClientController.getInstance(this)
        // The check avoids re-emitting STOPPED when an earlier call already set it.
        if (controller.status.value != ClientStatus.STOPPED) {
            controller.updateStatus(ClientStatus.STOPPED, "Yerel VPN (Durduruldu)")
        }

        if (wasRunning) {
            LogRepository.info("Ağ dinleyici durduruldu.", "Sistem")
        }

        stopForeground(true)
        stopSelf()
    }

    private fun ensureNotificationChannel() {
        // Channels exist only from API 26. Creating a channel again with the same id does not
        // reset settings the user has changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "QuameTix Paket Dinleyici",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Albion Online pazar verilerini yerel VPN ile yakalar."
                setShowBadge(false)
            }
            val manager = getSystemService(NotificationManager::class.java)
            manager?.createNotificationChannel(channel)
        }
    }

    private fun updateNotification(statusText: String) {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        manager?.notify(NOTIFICATION_ID, buildNotification(statusText))
    }

    private fun buildNotification(statusText: String): Notification {
        val openIntent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of
            // stacking a new one.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request codes 0 and 1 keep the open and stop PendingIntents distinct, so
        // FLAG_UPDATE_CURRENT never overwrites one with the other.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val stopIntent = Intent(this, AlbionVpnService::class.java).apply {
            action = ACTION_STOP
        }
        val stopPendingIntent = PendingIntent.getService(
            this,
            1,
            stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Because the notification ID is always the same, updateNotification replaces this
        // notification, and setOnlyAlertOnce stops those updates from alerting again.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("QuameTix Market Client")
            .setContentText(statusText)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(pendingIntent)
            .addAction(0, "Durdur", stopPendingIntent)
            .build()
    }

    companion object {
        const val ACTION_START = "com.quametix.client.action.START_VPN"
        const val ACTION_STOP = "com.quametix.client.action.STOP_VPN"

        private const val CHANNEL_ID = "yoian_vpn_channel"
        private const val NOTIFICATION_ID = 3003
        private const val TUN_MTU = 1400
        val ALBION_PACKAGE_CANDIDATES = listOf(
            "com.albiononline",
            "com.sandboxinteractive.albiononline",
        )

        /**
         * Returns the first candidate, in list order, that getPackageInfo resolves; a
         * NameNotFoundException counts as not installed, and null means none matched.
         */
        fun findInstalledAlbionPackage(context: Context): String? {
            val packageManager = context.packageManager
            return ALBION_PACKAGE_CANDIDATES.firstOrNull { packageName ->
                try {
                    packageManager.getPackageInfo(packageName, 0)
                    true
                } catch (_: PackageManager.NameNotFoundException) {
                    false
                }
            }
        }
    }
}
