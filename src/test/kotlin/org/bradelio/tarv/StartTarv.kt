/*
 * Launches the app's main activity on a freshly installed host and prints the texts of the
 * permission screen. It then grants access and steps the Compose clock until "Stations" appears,
 * then prints the main screen's texts. PNG screenshots are written only when the graphics mode
 * property is NATIVE.
 */
package org.bradelio.tarv

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.bradelio.tarv.stubs.TarvHost
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: runs TARV in its host, Robolectric (see README). Prints the screen's texts before and
 * after access is granted; on x86_64 (-Drobolectric.graphicsMode=NATIVE) it also saves screenshots.
 */
@RunWith(RobolectricTestRunner::class)
class StartTarv {
    /**
     * This rule is not annotated itself: onFreshHost wraps it, so the host is installed before the
     * activity launches.
     */
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val host = onFreshHost(compose)

    @Test fun start() {
        show("permission screen", "target/start-1.png")
        TarvHost.allow(compose.activity)
        // Fails after 10 s with the texts then on screen.
        compose.until { compose.screenTexts().contains("Stations") }
        show("main screen", "target/start-2.png")
    }

    private fun show(what: String, png: String) {
        compose.step()
        println("== TARV, $what:\n" + compose.screenTexts().joinToString("\n") { "  $it" })
        // Other graphics modes skip the pixel capture and print texts only.
        if (System.getProperty("robolectric.graphicsMode") != "NATIVE") return
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(png).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  (screenshot: $png)")
    }
}
