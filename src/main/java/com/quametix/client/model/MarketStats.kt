/*
 * Holds an immutable snapshot of collection and upload counters and session details, with a
 * default for every field, so an empty instance shows placeholder values.
 */
package com.quametix.client.model

/**
 * As a data class, an update is made with copy, which keeps every field not passed.
 */
data class MarketStats(
    val server: String = "Europe",
    val playerName: String = "-",
    val location: String = "-",
    val uploadQueueCount: Int = 0,
    val runningUploadTasks: Int = 0,
    val successCount: Int = 0,
    val failedCount: Int = 0,
    val marketOffersCount: Int = 0,
    val marketRequestsCount: Int = 0,
    val goldHistoriesCount: Int = 0,
    val dailyHistoriesCount: Int = 0,
    val packetsCollected: Long = 0,
    val totalDataMb: Double = 0.0,
    val lastPacketTimeMs: Long? = null,
    val activeInterface: String = "Yerel VPN (TUN)",
)
