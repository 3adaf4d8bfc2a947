package com.quametix.client.model

/** Lisans bilgisi. */
data class LicenseStatus(
    val isValid          : Boolean = false,
    val isPremium        : Boolean = false,
    val premiumBadgeText : String  = "Ücretsiz Üye",
    val licenseType      : String  = "Ücretsiz Üye",
    val remainingDays    : Int     = 0,
    val username         : String  = "",
    val email            : String  = "",
    val userId           : String  = "",
    val accessToken      : String  = "",
    val tokenType        : String  = "Bearer",
    val message          : String  = ""
)
