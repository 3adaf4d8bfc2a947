/*
 * Labels are the texts shown when choosing which traffic gets captured.
 */
package com.quametix.client.model

/** Kullanıcının hangi trafiğin yakalanacağını seçtiği mod. */
enum class CaptureTargetMode(val label: String) {
    ALBION_ONLY("Sadece Albion Online"),
    ALL_TRAFFIC  ("Tüm Cihaz Trafiği")
}
