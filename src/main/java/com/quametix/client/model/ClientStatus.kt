/*
 * Each status pairs display text with an ARGB color held as a Long; STOPPED and ERROR share one
 * color value.
 */
package com.quametix.client.model

/** İstemcinin sistem durumları. */
enum class ClientStatus(val displayText: String, val colorHex: Long) {
    STOPPED   ("Durduruldu",                 0xFFEF4444),
    CONNECTING("VPN Bağlanıyor...",           0xFFF59E0B),
    LISTENING ("Ağ Paketleri Dinleniyor",     0xFF10B981),
    ERROR     ("Bağlantı Hatası — VPN İzni Kontrol Edin", 0xFFEF4444)
}
