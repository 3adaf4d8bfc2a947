/*
 * Launches MainActivity under Robolectric, as the launcher would, with ServerStandIns running for
 * one account. It then prints every visible, non-blank text in the window and saves the rendered
 * window as a PNG. The fixed screen qualifiers give the picture a known size, and native graphics
 * mode makes drawing produce real pixels.
 */
package com.quametix.client

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.quametix.client.standin.ServerStandIns
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): launches the app as the launcher does, with the server stand-ins
 * up, prints the texts on screen and writes a picture of it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() = ServerStandIns(mapOf("demo" to "demo1234")).use {
        val activity = launchApp()
        val root = activity.window.decorView
        // Walks the view tree depth first. A hidden group hides its whole subtree, and an empty
        // TextView falls back to its hint, so empty input fields still print.
        fun texts(view: View): List<String> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is TextView -> listOf(view.text.ifEmpty { view.hint ?: "" }.toString()).filter { it.isNotBlank() }
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
        texts(root).forEach { println("  $it") }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The folder comes from the stand.in.out system property. When that property is unset,
        // File resolves the name against the working directory.
        val png = File(System.getProperty("stand.in.out"), "start-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to $png")
    }
}
