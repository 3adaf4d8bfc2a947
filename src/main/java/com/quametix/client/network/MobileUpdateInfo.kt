package com.quametix.client.network

/**
 * Describes an available release: version, download link, checksum and whether updating is
 * mandatory.
 */
data class MobileUpdateInfo(
    val version: String,
    val versionCode: Int,
    val downloadUrl: String,
    val sha256: String,
    val forceUpdate: Boolean
)
