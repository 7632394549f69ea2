package com.mimetro.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app: mvn -q test -Dtest=LaunchApp [-Dlaunch.wait=2000] [-Dlaunch.out=shot.png]
 * [-Dlaunch.email=… -Dlaunch.password=…]; surefire's default *Test pattern leaves it out of mvn test.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class LaunchApp {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test fun launch() {
        System.getProperty("launch.email")?.let { compose.signIn(it, System.getProperty("launch.password", PASSWORD)) }
        // Lets the app run (its clock and background work) for the wait, then draws what it shows.
        runCatching { compose.until(System.getProperty("launch.wait", "1000").toLong()) { false } }
        val view = compose.activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        val out = File(System.getProperty("launch.out", "target/screenshots/app.png")).absoluteFile
        out.parentFile?.mkdirs()
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $out")
    }
}
