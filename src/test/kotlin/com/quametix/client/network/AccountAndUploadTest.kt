/*
 * Tests of sign-in, remembered sessions, update checks and order uploads against ServerStandIns,
 * which knows one account and reports mobile version 1.0.5. Some tests drive the screens through
 * the form. Others call the process-wide controller or MarketUploadService directly and then read
 * what the servers recorded. Within a test, resetProcessState drops only in-memory state, so a
 * second launchApp sees whatever was saved, as after a restart. tearDown closes the servers and
 * resets that state again.
 */
package com.quametix.client.network

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import androidx.core.content.ContextCompat
import com.quametix.client.R
import com.quametix.client.click
import com.quametix.client.idleMain
import com.quametix.client.launchApp
import com.quametix.client.logging.LogRepository
import com.quametix.client.model.LicenseStatus
import com.quametix.client.model.MarketStats
import com.quametix.client.model.RawMarketOrder
import com.quametix.client.model.UserCredentials
import com.quametix.client.network.pow.PowRequest
import com.quametix.client.network.pow.PowSolver
import com.quametix.client.openDashboard
import com.quametix.client.resetProcessState
import com.quametix.client.standin.ServerStandIns
import com.quametix.client.text
import com.quametix.client.ui.MainActivity
import com.quametix.client.view
import com.quametix.client.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccountAndUploadTest {

    /**
     * JUnit creates a new instance for each test, so each test gets its own servers, which
     * tearDown closes.
     */
    private val servers = ServerStandIns(mapOf("ayla" to "gizli-sifre"), mobileLatestVersion = "1.0.5")

    @After
    fun tearDown() {
        servers.close()
        resetProcessState()
    }

    private fun MainActivity.logIn(username: String, password: String) {
        view<EditText>(R.id.etUsername).setText(username)
        view<EditText>(R.id.etPassword).setText(password)
        click(R.id.btnLogin)
    }

    private fun controller() = MarketClientController.getInstance(RuntimeEnvironment.getApplication())

    /**
     * Signs in through AuthService without the form and returns the resulting LicenseStatus.
     */
    private fun signIn() = runBlocking { controller().authService.login(UserCredentials("ayla", "gizli-sifre")) }

    /**
     * Location defaults to 3005. An empty location gives an order whose market is not known.
     */
    private fun order(id: Long, location: String = "3005") = RawMarketOrder(id = id, itemTypeId = "T4_BAG", locationId = location)

    @Test
    fun loginOpensTheDashboardAndIsRememberedForTheNextLaunch() {
        val activity = launchApp()
        // Remember me starts checked on a fresh install.
        assertTrue(activity.view<CheckBox>(R.id.cbRememberMe).isChecked)
        activity.logIn("ayla", "gizli-sifre")
        waitUntil("the dashboard") { activity.findViewById<View>(R.id.tvUsernameHeader) != null }
        assertEquals("ayla", activity.text(R.id.tvUsernameHeader))
        // The badge and days texts show what the servers report for this account.
        assertEquals("ÜCRETSİZ ÜYE", activity.text(R.id.tvPremiumBadge))
        assertEquals("0 Gün Kaldı", activity.text(R.id.tvRemainingDays))

        // After the reset, the remembered session opens the dashboard directly. The login form,
        // once opened, comes back with both fields filled from storage.
        resetProcessState()
        val next = launchApp()
        assertEquals("ayla", next.text(R.id.tvUsernameHeader))
        next.navigateToLogin()
        idleMain()
        assertEquals(listOf("ayla", "gizli-sifre"), listOf(next.text(R.id.etUsername), next.text(R.id.etPassword)))
    }

    @Test
    fun wrongPasswordShowsTheRefusal() {
        val activity = launchApp()
        activity.logIn("ayla", "yanlis")
        waitUntil("the error") { activity.view<View>(R.id.errorContainer).visibility == View.VISIBLE }
        assertEquals("Kullanıcı adı veya şifre hatalı.", activity.text(R.id.tvErrorMessage))
    }

    @Test
    fun newerVersionMarksTheBadgeAndATapChecksAgain() {
        val activity = launchApp().openDashboard()
        // The servers report 1.0.5 while the badge shows the client as 1.0.4, so it names both
        // versions and turns amber. The check finishes in the background, so the test waits for
        // it.
        waitUntil("the version badge") { activity.text(R.id.tvVersionBadge) == "mobile 1.0.4 (new: 1.0.5)" }
        assertEquals(ContextCompat.getColor(activity, R.color.amber_gold), activity.view<android.widget.TextView>(R.id.tvVersionBadge).currentTextColor)
        // A tap on the badge runs the check again, which logs the available version.
        activity.click(R.id.tvVersionBadge)
        waitUntil("the update log") { LogRepository.logs.value.any { it.message.startsWith("Yeni sürüm mevcut: 1.0.5") } }
    }

    @Test
    fun privateOffersUploadRenewTheSessionAfter401AndReportUnknownLocations() {
        signIn()
        val controller = controller()
        // Nothing has told where the market is yet, so a batch without a location is unknown.
        controller.onMarketOffersReceived(listOf(order(1, location = "")))
        // No join has set a location yet, so the batch is reported to the servers as an
        // unknown-location diagnostic, and the stats show the location as unknown.
        waitUntil("the diagnostic") { servers.diagnostics.any { it.getString("category") == "unknown_offer_location" } }
        assertEquals("Bilinmiyor", controller.stats.value.location)
        waitUntil("the first upload") { controller.stats.value.successCount == 1 }
        // The upload still goes out, with the location sent as unknown.
        assertEquals("unknown", servers.privateOrders.single().getString("LocationId"))

        // After the servers forget every issued token, the next upload gets a 401. The client
        // renews the session, retries with a new token and logs the renewal, so the count reaches
        // 2.
        servers.forgetTokens()
        controller.onMarketOffersReceived(listOf(order(2)))
        waitUntil("the retried upload") { controller.stats.value.successCount == 2 }
        assertEquals("T4_BAG", servers.privateOrders[1].getString("ItemTypeId"))
        assertNotEquals(servers.privateUploadTokens[0], servers.privateUploadTokens[1])
        assertTrue(LogRepository.logs.value.any { it.message.startsWith("Oturum yenilendi") })
    }

    @Test
    fun publicOffersReachTheIngestServerWithAnAcceptedSolution() {
        val controller = controller()
        // Public mode sends request batches to the ingest server with an accepted proof-of-work
        // solution, and the batch is tagged with AuctionType request. No failed upload is counted.
        controller.setPrivateMode(false)
        controller.onMarketRequestsReceived(listOf(order(5, location = "4002")))
        waitUntil("the public upload") { controller.stats.value.successCount == 1 }
        assertEquals("request", servers.publicOrders.single().getString("AuctionType"))
        assertEquals(0, controller.stats.value.failedCount)
    }

    @Test
    fun logoutEndsTheSessionAndForgetsThePassword() {
        val activity = launchApp()
        activity.logIn("ayla", "gizli-sifre")
        waitUntil("the dashboard") { activity.findViewById<View>(R.id.btnLogout) != null }
        activity.click(R.id.btnLogout)
        // Logout clears the license immediately and empties the password field.
        assertNull(controller().authService.currentLicense)
        assertEquals("", activity.text(R.id.etPassword))

        resetProcessState()
        // After a restart the login form shows with an empty password, so the password was not
        // kept in storage.
        val next = launchApp()
        assertEquals(View.VISIBLE, next.view<View>(R.id.btnLogin).visibility)
        assertEquals("", next.text(R.id.etPassword))
    }

    @Test
    fun rateLimitWaitsAndRetriesWhileAFailedRefreshStopsAfterOneTry() {
        val license = signIn()
        val service = MarketUploadService()
        // With one upload allowed per window, the second call hits the rate limit. It still
        // succeeds, but only after waiting at least 900 ms.
        servers.uploadsPerWindow = 1
        assertTrue(service.uploadPrivateOrders(listOf(order(1)), MarketStats(), license, null))
        val started = System.currentTimeMillis()
        assertTrue(service.uploadPrivateOrders(listOf(order(2)), MarketStats(), license, null))
        assertTrue(System.currentTimeMillis() - started >= 900)

        var attempts = 0
        var refreshes = 0
        // The servers never issued this token, so the upload gets a 401. isAuthBlocked is
        // consulted once and the refresh callback called once, and when the refresh returns null
        // the upload gives up and reports false.
        val stale = LicenseStatus(isValid = true, accessToken = "not-issued")
        assertFalse(service.uploadPrivateOrders(listOf(order(3)), MarketStats(), stale, null,
            onUnauthorizedRefresh = { refreshes++; null }, isAuthBlocked = { attempts++; false }))
        assertEquals(listOf(1, 1), listOf(attempts, refreshes))
    }

    @Test
    fun powSolutionIsAcceptedAndAChangedOneRefused() {
        val solution = PowSolver().solvePow(PowRequest("anahtar", "0011011000110000"))
        assertTrue(ServerStandIns.isSolution("anahtar", solution, "0011011000110000"))
        // Decrementing the solution and writing it back as 16 hex digits gives a neighbouring
        // value. The test expects isSolution to refuse that value for the same key and pattern.
        val previous = "%016x".format(solution.toLong(16) - 1)
        assertFalse(ServerStandIns.isSolution("anahtar", previous, "0011011000110000"))
    }
}
