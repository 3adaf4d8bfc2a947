/*
 * At process start, obtains the controller singleton with the application context, then writes a
 * startup entry to the shared log.
 */
package com.quametix.client

import android.app.Application
import com.quametix.client.logging.LogRepository
import com.quametix.client.network.MarketClientController

/**
 * Uygulama giriş noktası.
 */
class YoianClientApp : Application() {

    override fun onCreate() {
        super.onCreate()
        MarketClientController.getInstance(this)
        LogRepository.info("Yoian Mobile Client Başlatıldı.", source = "Sistem")
    }
}
