package com.renlabex.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.Button
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start (see README): launches the app on the feed that themes.url names, prints what the
 * screen shows and writes a screenshot to target/screen.png. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GlassLotusStart {

    @Test
    fun start() {
        val activity = TestApp.launch()
        // Picasso fetches the images on its own threads and hands them over with a delay.
        repeat(20) {
            Thread.sleep(50)
            TestApp.idle(250)
        }
        val root = activity.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        File("target/screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }

        println("Rating: " + activity.findViewById<TextView>(R.id.t_rating).text)
        println(activity.findViewById<TextView>(R.id.t_downloads).text)
        println("Button: " + activity.findViewById<Button>(R.id.btn_apply).text)
        TestApp.titles(activity).forEach { println("Theme: $it") }
        println("Screenshot: target/screen.png")
    }
}
