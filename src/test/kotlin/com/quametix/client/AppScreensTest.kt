/*
 * Robolectric tests of the first screens a user meets: a fresh launch shows the login form, a
 * blank login shows AuthService's refusal, and the dashboard's mode cards, server picker and
 * activity log react to clicks. Each test starts with launchApp and ends with resetProcessState,
 * so the controller singleton and LogRepository never carry over from one test to the next. Work
 * that finishes off the main thread is awaited with waitUntil, which idles the main looper until
 * the screen shows the result.
 */
package com.quametix.client

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.quametix.client.logging.LogRepository
import com.quametix.client.network.MarketClientController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppScreensTest {

    @After
    fun tearDown() = resetProcessState()

    @Test
    fun freshInstallStartsTheAppAndOpensTheLoginForm() {
        val activity = launchApp()
        assertTrue(LogRepository.logs.value.any { it.message == "Yoian Mobile Client Başlatıldı." })
        assertEquals(View.VISIBLE, activity.view<View>(R.id.btnLogin).visibility)
        assertEquals(View.GONE, activity.view<View>(R.id.errorContainer).visibility)
        // With nothing remembered yet, the username field starts empty.
        assertEquals("", activity.text(R.id.etUsername))
    }

    @Test
    fun blankUsernameShowsAuthServiceMessageInTheErrorContainer() {
        val activity = launchApp()
        activity.click(R.id.btnLogin)
        // The login runs in a coroutine, so the error is awaited instead of read straight after
        // the click.
        waitUntil("the error") { activity.view<View>(R.id.errorContainer).visibility == View.VISIBLE }
        assertEquals("Lütfen client-portal.example kullanıcı adınızı veya e-postanızı giriniz.", activity.text(R.id.tvErrorMessage))
        // Once the refusal arrives, the spinner is hidden and the button is usable again for
        // another try.
        assertEquals(View.GONE, activity.view<View>(R.id.progressLogin).visibility)
        assertTrue(activity.view<View>(R.id.btnLogin).isEnabled)
    }

    @Test
    fun dashboardModeCardsServerPickerAndActivityLog() {
        val activity = launchApp().openDashboard()
        val controller = MarketClientController.getInstance(activity)
        fun background(id: Int) = shadowOf(activity.view<View>(id).background).createdFromResId

        // Private mode is the selected card in a fresh process.
        assertEquals(R.drawable.bg_mode_selected, background(R.id.cardPrivateMode))
        activity.click(R.id.cardPublicMode)
        assertFalse(controller.isPrivateMode.value)
        assertEquals(R.drawable.bg_mode_selected, background(R.id.cardPublicMode))
        assertEquals(R.drawable.bg_mode_unselected, background(R.id.cardPrivateMode))
        // first() is the newest entry, because the log list is kept newest first.
        assertTrue(LogRepository.logs.value.first().message.contains("Genel Mod"))

        activity.click(R.id.tvServerName)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Position 2 of the picker's list is clicked, and the test expects it to be Americas.
        // idleMain lets the choice reach the controller and the dialog dismiss.
        dialog.listView.performItemClick(null, 2, 2L)
        idleMain()
        assertEquals("Americas", controller.serverOverride.value)
        assertEquals("Americas", activity.text(R.id.tvServerName))
        assertFalse(dialog.isShowing)

        LogRepository.warning("Pazar açılmadı.", "Pazar")
        // logRows formats each row as the badge colour in eight hex digits, then the badge,
        // message and source. The warning level gives this row its colour and badge.
        waitUntil("the log row") { "FFF59E0B [UYARI] Pazar açılmadı. Pazar" in activity.logRows() }
        activity.click(R.id.btnClearLogs)
        // Clearing leaves exactly one row, the info entry that the clear itself logs.
        waitUntil("the cleared log") { activity.logRows() == listOf("FF3B82F6 [BİLGİ] Aktivite kayıtları temizlendi. Arayüz") }
    }
}
