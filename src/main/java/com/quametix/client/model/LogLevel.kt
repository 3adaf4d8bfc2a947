/*
 * Each level pairs a bracketed badge label with an ARGB color for display.
 */
package com.quametix.client.model

/** Log kaydının önem sınıfı. */
enum class LogLevel(val badgeText: String, val badgeColorHex: Long) {
    INFO("[BİLGİ]",     0xFF3B82F6),
    SUCCESS("[BAŞARILI]", 0xFF10B981),
    WARNING("[UYARI]",    0xFFF59E0B),
    ERROR("[HATA]",       0xFFEF4444)
}
