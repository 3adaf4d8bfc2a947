/*
 * The launcher activity. It hosts the login screen or, when AuthService restored a valid session,
 * the dashboard, and owns the VPN consent flow: AlbionVpnService is started only after
 * VpnService.prepare reports consent, and stopped through its stop action.
 */
package com.quametix.client.ui

import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.quametix.client.R
import com.quametix.client.databinding.ActivityMainBinding
import com.quametix.client.logging.LogRepository
import com.quametix.client.model.ClientStatus
import com.quametix.client.network.AuthService
import com.quametix.client.network.MarketClientController
import com.quametix.client.vpn.AlbionVpnService
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Lazy, so the controller is fetched only after the activity has a context. Every method here
     * then uses that one process-wide instance.
     */
    private val controller by lazy { MarketClientController.getInstance(this) }

    /**
     * Registered in a field initializer because result launchers must be registered before the
     * activity starts. Any result other than RESULT_OK, including backing out of the dialog, sets
     * ERROR and logs, and the service is not started.
     */
    private val vpnConsentLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            startVpnService()
        } else {
            controller.updateStatus(ClientStatus.ERROR)
            LogRepository.error("VPN izni reddedildi.", "Sistem")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // After a configuration change the fragment manager restores the screen that was shown.
        if (savedInstanceState == null) {
            // currentLicense is null before any login and after logout, and both cases open the
            // login screen. Only a license marked valid skips straight to the dashboard.
            if (controller.authService.currentLicense?.isValid == true) navigateToDashboard() else navigateToLogin()
        }
    }

    fun navigateToLogin() = showScreen(LoginFragment())

    fun navigateToDashboard() = showScreen(DashboardFragment())

    /**
     * replace leaves one screen in the container. The transaction is not added to the back stack,
     * so Back leaves the activity instead of returning to the login screen.
     */
    private fun showScreen(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, fragment)
            .commit()
    }

    fun requestStartVpn() {
        // prepare returns null when consent already exists, and the service then starts at once.
        // Otherwise the system dialog runs first and the launcher callback decides what happens
        // next.
        val consentIntent = VpnService.prepare(this)
        if (consentIntent != null) vpnConsentLauncher.launch(consentIntent) else startVpnService()
    }

    private fun startVpnService() {
        val intent = Intent(this, AlbionVpnService::class.java).setAction(AlbionVpnService.ACTION_START)
        ContextCompat.startForegroundService(this, intent)
    }

    fun requestStopVpn() {
        // Stopping is sent to the service as an intent with its stop action rather than through
        // stopService, so the service runs its own shutdown. CaptureTest sends the same action
        // from the notification.
        startService(Intent(this, AlbionVpnService::class.java).setAction(AlbionVpnService.ACTION_STOP))
    }

    fun triggerUpdateCheckNow() {
        lifecycleScope.launch {
            // The result is the server's version string, or null when it could not be reached. Any
            // value that differs from CLIENT_VERSION is reported as an available version, because
            // the two are only compared for equality, not ordered.
            val remoteVersion = controller.authService.checkServerReachable()
            when {
                remoteVersion == null -> LogRepository.warning("Güncelleme sunucusuna ulaşılamadı.", "Güncelleme")
                remoteVersion != AuthService.CLIENT_VERSION ->
                    LogRepository.info("Yeni sürüm mevcut: $remoteVersion (yüklü: ${AuthService.CLIENT_VERSION})", "Güncelleme")
                else -> LogRepository.success("Uygulama güncel (${AuthService.CLIENT_VERSION}).", "Güncelleme")
            }
        }
    }
}
