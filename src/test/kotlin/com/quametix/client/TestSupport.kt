package com.quametix.client

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.quametix.client.logging.LogRepository
import com.quametix.client.network.MarketClientController
import com.quametix.client.ui.MainActivity
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Drops the process-wide controller and log, as a new process would start without them. */
fun resetProcessState() {
    MarketClientController::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    LogRepository.clear()
}

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until the condition holds, for work that other threads finish. */
fun waitUntil(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        idleMain()
        if (condition()) return
        Thread.sleep(20)
    }
    fail("Timed out waiting for $what")
}

/** Starts the app the way the launcher does. */
fun launchApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idleMain() }

fun MainActivity.openDashboard(): MainActivity = apply { navigateToDashboard(); idleMain() }

fun <T : View> MainActivity.view(id: Int): T = findViewById<T>(id)

fun MainActivity.text(id: Int): String = view<android.widget.TextView>(id).text.toString()

fun MainActivity.click(id: Int) { view<View>(id).performClick(); idleMain() }

/** The texts of each log row on screen, laid out first. */
fun MainActivity.logRows(): List<String> {
    val list = view<RecyclerView>(R.id.rvLogs)
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 4000)
    return (0 until list.childCount).map { index ->
        val row = list.getChildAt(index)
        val badge = row.findViewById<android.widget.TextView>(R.id.tvLogBadge)
        "%08X ".format(badge.currentTextColor) +
            listOf(R.id.tvLogBadge, R.id.tvLogMessage, R.id.tvLogSource).joinToString(" ") { row.findViewById<android.widget.TextView>(it).text }
    }
}
