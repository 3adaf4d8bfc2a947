/*
 * Collects captured Photon packets, tracks which game server and market location they belong to,
 * and forwards parsed market orders for upload. A single process-wide instance, obtained through
 * getInstance, passes each payload from onPhotonPacketCaptured to the receiver. The receiver
 * reports parsed events back through the MarketPacketListener callbacks on this same object. All
 * visible state lives in StateFlows, with stats held as a MarketStats value that is replaced
 * through update. Offer and request batches go through enqueueUpload, which runs them on a
 * three-thread pool and adjusts the queue, success and failure counters around each task.
 */
package com.quametix.client.network

import android.content.Context
import com.quametix.client.logging.LogRepository
import com.quametix.client.model.CaptureTargetMode
import com.quametix.client.model.ClientStatus
import com.quametix.client.model.MarketStats
import com.quametix.client.model.RawMarketOrder
import com.quametix.client.photon.AlbionMarketPhotonReceiver
import com.quametix.client.photon.MarketPacketListener
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class MarketClientController private constructor(context: Context) : MarketPacketListener {

    companion object {
        @Volatile
        private var instance: MarketClientController? = null

        /**
         * Uses double-checked locking: the volatile read skips the lock once the instance exists,
         * and the second null check inside synchronized stops two racing callers from building two
         * controllers. Only the application context is kept, so the singleton holds no reference
         * to a short-lived caller context.
         */
        fun getInstance(context: Context): MarketClientController {
            return instance
                ?: synchronized(this) {
                    instance ?: MarketClientController(context.applicationContext).also {
                        instance = it
                    }
                }
        }
    }

    val authService = AuthService(context.applicationContext)
    private val uploadService = MarketUploadService()
    /**
     * Fixed pool of three threads shared by uploads and diagnostic reports, so at most three run
     * at once and the rest wait in the pool's queue.
     */
    private val uploadExecutor = Executors.newFixedThreadPool(3)

    /**
     * The receiver is constructed with this controller as its listener, so parsed packet events
     * come back through the override methods below.
     */
    private val receiver: AlbionMarketPhotonReceiver = AlbionMarketPhotonReceiver(this)

    // State Flows
    private val _status = MutableStateFlow(ClientStatus.STOPPED)
    val status: StateFlow<ClientStatus> = _status.asStateFlow()

    private val _stats = MutableStateFlow(MarketStats())
    val stats: StateFlow<MarketStats> = _stats.asStateFlow()

    private val _isPrivateMode = MutableStateFlow(true)
    val isPrivateMode: StateFlow<Boolean> = _isPrivateMode.asStateFlow()

    private val _captureTargetMode = MutableStateFlow(CaptureTargetMode.ALBION_ONLY)
    val captureTargetMode: StateFlow<CaptureTargetMode> = _captureTargetMode.asStateFlow()

    private val _connectionNotice = MutableStateFlow("")
    val connectionNotice: StateFlow<String> = _connectionNotice.asStateFlow()

    // Server settings
    private val _serverOverride = MutableStateFlow("Auto")
    val serverOverride: StateFlow<String> = _serverOverride.asStateFlow()
    /**
     * Time of the last automatic server switch; starting at zero lets the first switch happen as
     * soon as a candidate is confirmed.
     */
    private var lastServerChangeTimeMs = 0L
    /**
     * Holds the most recently detected server that differs from the current one, and
     * candidateServerCount holds how many consecutive detections have named it. Both reset when
     * detection agrees with the current server or when a switch happens.
     */
    private var pendingCandidateServer: String = ""
    private var candidateServerCount: Int = 0
    /**
     * Set by the first join response and not cleared anywhere in this class; once it is set,
     * automatic detection only runs after a gap of more than 45 seconds between packets.
     */
    private var inGameSessionLocked: Boolean = false

    fun setServerOverride(overrideValue: String) {
        // Blank input maps to Auto. Switching back to Auto leaves stats.server unchanged, so
        // automatic detection resumes from the last shown server.
        val normalized = if (overrideValue.isBlank()) "Auto" else overrideValue
        _serverOverride.value = normalized
        if (normalized != "Auto") {
            _stats.update { it.copy(server = normalized) }
        }
        LogRepository.info("Sunucu seçimi güncellendi: $normalized", "Sunucu")
    }

    fun setPrivateMode(enabled: Boolean) {
        // Returning early on an unchanged value stops repeated calls from logging the same switch
        // twice.
        if (_isPrivateMode.value == enabled) return
        _isPrivateMode.value = enabled
        if (enabled) {
            LogRepository.info("Aktarım modu değiştirildi: 🔒 Özel Mod (QuameTix)", "Arayüz")
        } else {
            LogRepository.info("Aktarım modu değiştirildi: 🌐 Genel Mod (AODP Kamu)", "Arayüz")
        }
    }

    fun setCaptureTargetMode(mode: CaptureTargetMode) {
        if (_captureTargetMode.value == mode) return
        _captureTargetMode.value = mode
        LogRepository.info("VPN hedefi değiştirildi: ${mode.label}", "Arayüz")
    }

    fun updateStatus(newStatus: ClientStatus, interfaceDescription: String? = null) {
        _status.value = newStatus
        // A null description leaves the stored interface description as it is.
        interfaceDescription?.let { name ->
            _stats.update { currentStats -> currentStats.copy(activeInterface = name) }
        }
    }

    fun onPhotonPacketCaptured(payload: ByteArray, remoteServerIp: String) {
        val now = System.currentTimeMillis()
        var nextServer = _stats.value.server
        val currentOverride = _serverOverride.value

        if (currentOverride == "Auto") {
            // A missing lastPacketTimeMs counts as 0, so detection runs in that case.
            // lastPacketTimeMs is only refreshed further down, so the 45 s gap is measured against
            // the previous packet.
            val shouldDetect = if (inGameSessionLocked) {
                now - (_stats.value.lastPacketTimeMs ?: 0L) > 45000L
            } else {
                true
            }
            if (shouldDetect) {
                val detectedServer = LocationResolver.detectServerFromIp(remoteServerIp, nextServer)
                if (detectedServer != nextServer) {
                    // Counts consecutive detections of the same differing server, and any other
                    // server restarts the count at 1. For example, server A seen eleven times and
                    // then B once leaves B with a count of 1.
                    if (detectedServer == pendingCandidateServer) {
                        candidateServerCount++
                    } else {
                        pendingCandidateServer = detectedServer
                        candidateServerCount = 1
                    }

                    val minCountRequired = 12

                    // A switch needs 12 consecutive matching detections and 15 s since the
                    // previous switch. If the count reaches 12 inside that window, it keeps
                    // climbing and the switch happens on the first packet after the window closes.
                    if (candidateServerCount >= minCountRequired) {
                        if (now - lastServerChangeTimeMs >= 15_000L) {
                            lastServerChangeTimeMs = now
                            nextServer = detectedServer
                            LogRepository.info("Sunucu tespit edildi: $detectedServer ($remoteServerIp)", "Sunucu")
                            pendingCandidateServer = ""
                            candidateServerCount = 0
                        }
                    }
                } else {
                    // A detection that matches the current server discards any half-built
                    // candidate.
                    pendingCandidateServer = ""
                    candidateServerCount = 0
                }
            }
        } else {
            // A manual override always wins and is written back to stats on every packet.
            nextServer = currentOverride
        }

        // Payload bytes are converted to MiB, so a 1,400-byte payload adds about 0.00134 to
        // totalDataMb.
        _stats.update { currentStats ->
            currentStats.copy(
                server = nextServer,
                packetsCollected = currentStats.packetsCollected + 1,
                totalDataMb = currentStats.totalDataMb + (payload.size / (1024.0 * 1024.0)),
                lastPacketTimeMs = now
            )
        }
        // The payload reaches the receiver only after the stats update, so the server and packet
        // time are already recorded when parsing starts.
        receiver.receivePacket(payload)
    }

    /**
     * Marks the game session as joined, which throttles automatic server detection. A blank player
     * name or location keeps the previous value, and a non-blank location is mapped through
     * LocationResolver.
     */
    override fun onJoinResponseReceived(playerName: String, location: String) {
        inGameSessionLocked = true
        _stats.update { currentStats ->
            currentStats.copy(
                playerName = playerName.takeIf { it.isNotBlank() } ?: currentStats.playerName,
                location = location.takeIf { it.isNotBlank() }?.let { LocationResolver.resolveLocationName(it) }
                    ?: currentStats.location
            )
        }
        LogRepository.success("Konum güncellendi: ${_stats.value.location}", "Oyuncu")
    }

    override fun onMarketOffersReceived(orders: List<RawMarketOrder>) {
        // An empty batch counts as a success and nothing is uploaded.
        if (orders.isEmpty()) {
            _stats.update { it.copy(successCount = it.successCount + 1) }
            return
        }

        // Normalization falls back to the current stats location, and the location name it picks
        // then overwrites stats.location.
        val batch = LocationResolver.normalizeOfferOrders(
            orders = orders,
            currentLocation = _stats.value.location
        )
        _stats.update {
            it.copy(
                location = batch.locationName,
                marketOffersCount = it.marketOffersCount + batch.orders.size
            )
        }

        // When the batch location is the literal "Bilinmiyor", a warning is logged and a
        // diagnostic is reported on the upload pool. The diagnostic reads the license and
        // credentials when it runs. The orders are still queued for upload below.
        if (batch.locationName == "Bilinmiyor") {
            LogRepository.warning(
                "Şehir bilgisi algılanamadı! Lütfen oyunda şehir kapısından gir-çık yapıp pazarı yeniden açın.",
                "Konum"
            )
            uploadExecutor.execute {
                uploadService.reportDiagnostic(
                    license = authService.currentLicense,
                    credentials = authService.currentCredentials,
                    level = "warning",
                    category = "unknown_offer_location",
                    message = "Şehir bilgisi algılanamadı! Lütfen oyunda şehir kapısından gir-çık yapıp pazarı yeniden açın."
                )
            }
        } else {
            LogRepository.success("${batch.orders.size} adet ${batch.locationName} satış teklifi yakalandı.", "Pazar")
        }
        enqueueUpload(batch.orders)
    }

    override fun onMarketRequestsReceived(orders: List<RawMarketOrder>) {
        // As with offers, an empty batch counts as a success and is not uploaded.
        if (orders.isEmpty()) {
            _stats.update { it.copy(successCount = it.successCount + 1) }
            return
        }

        // Follows the same flow as offers, but there is no check for an unresolved location and no
        // diagnostic.
        val batch = LocationResolver.normalizeRequestOrders(
            orders = orders,
            currentLocation = _stats.value.location
        )
        _stats.update {
            it.copy(
                location = batch.locationName,
                marketRequestsCount = it.marketRequestsCount + batch.orders.size
            )
        }

        LogRepository.success("${batch.orders.size} adet ${batch.locationName} talebi yakalandı.", "Pazar")
        enqueueUpload(batch.orders)
    }

    override fun onItemHistoryReceived(location: String) {
        // A blank location keeps the current one. Every history event counts as one success, even
        // though nothing is uploaded from here.
        _stats.update { currentStats ->
            currentStats.copy(
                location = location.takeIf { it.isNotBlank() }?.let { LocationResolver.resolveLocationName(it) }
                    ?: currentStats.location,
                successCount = currentStats.successCount + 1,
                dailyHistoriesCount = currentStats.dailyHistoriesCount + 1
            )
        }
        LogRepository.success("Fiyat geçmişi verisi yakalandı.", "Pazar")
    }

    override fun onGoldHistoryReceived() {
        _stats.update { currentStats ->
            currentStats.copy(
                successCount = currentStats.successCount + 1,
                goldHistoriesCount = currentStats.goldHistoriesCount + 1
            )
        }
        LogRepository.success("Altın piyasası verisi yakalandı.", "Pazar")
    }

    private fun enqueueUpload(orders: List<RawMarketOrder>) {
        // Mode, auth values and stats are copied now, so a later mode switch does not reroute this
        // batch and the public upload uses the server known at enqueue time.
        val mode = _isPrivateMode.value
        val currentLicense = authService.currentLicense
        val currentCredentials = authService.currentCredentials
        val currentStats = _stats.value

        // Both counters rise before the task is submitted, so observers see the pending upload at
        // once. The task lowers them again when it ends, clamped at zero.
        _stats.update {
            it.copy(
                uploadQueueCount = it.uploadQueueCount + 1,
                runningUploadTasks = it.runningUploadTasks + 1
            )
        }

        uploadExecutor.execute {
            val success = try {
                if (mode) {
                    // For private uploads the auth values are read again when the task runs, and
                    // the enqueue-time copies are used only if those have become null. The session
                    // refresh checks are handed to AuthService through lambdas.
                    uploadService.uploadPrivateOrders(
                        orders = orders,
                        stats = currentStats,
                        license = authService.currentLicense ?: currentLicense,
                        credentials = authService.currentCredentials ?: currentCredentials,
                        onUnauthorizedRefresh = { rejectedToken -> authService.refreshSessionSync(rejectedToken) },
                        isAuthBlocked = { token -> authService.isSessionRefreshBlocked(token) }
                    )
                } else {
                    uploadService.uploadPublicOrders(
                        orders = orders,
                        server = currentStats.server
                    )
                }
            } catch (e: Throwable) {
                // Count the task as failed; the error ends here so that it can't end the pool thread
                _stats.update { state ->
                    state.copy(
                        uploadQueueCount = (state.uploadQueueCount - 1).coerceAtLeast(0),
                        runningUploadTasks = (state.runningUploadTasks - 1).coerceAtLeast(0),
                        failedCount = state.failedCount + 1
                    )
                }
                return@execute
            }

            // A false result from either upload counts as a failure and a true result as a
            // success.
            _stats.update { state ->
                state.copy(
                    uploadQueueCount = (state.uploadQueueCount - 1).coerceAtLeast(0),
                    runningUploadTasks = (state.runningUploadTasks - 1).coerceAtLeast(0),
                    successCount = if (success) state.successCount + 1 else state.successCount,
                    failedCount = if (!success) state.failedCount + 1 else state.failedCount
                )
            }
        }
    }
}
