/*
 * Walks the app from its launcher as a user would. launch() plays the splash, then each started
 * screen is built from the intent the previous screen fired, captured as a PNG and logged. A
 * screen without the web view is taken as the consent screen, and its agree button is pressed. The
 * first screen that has the web view ends the test, after printing what it loaded and which
 * devices the push server holds.
 */
package com.sylefen.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: the app from its launcher, with the push-server replacement running, followed
 * as a user would. Run with: mvn -q test -Dtest=AppStart
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : AppTest() {
    /**
     * Counts captures so the file names sort in the order the screens were reached.
     */
    private var shot = 0

    private fun reached(activity: Activity) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // For example, the first capture is target/screens/1-<simple class name>.png.
        val file = File("target/screens/${++shot}-${activity.javaClass.simpleName}.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${activity.javaClass.name} (screenshot $file)")
    }

    @Test
    fun start() {
        var next: Intent = launch { reached(it) }
        while (true) {
            val controller = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).create()
            val screen = controller.get()
            // Only create() has run, so the layout can be checked before the rest of the lifecycle
            // starts.
            if (screen.findViewById<View>(R.id.web_view) != null) {
                // Robolectric's WebView loads nothing, so the client's page-load callbacks are
                // fired by hand.
                shadowOf(webView(screen)).performSuccessfulPageLoadClientCallbacks()
                controller.start().resume().visible()
                settle()
                reached(screen)
                println("Main web view loaded: ${loaded(screen)}")
                println("Push server holds: ${server.devices.map { (idx, device) -> "device $idx, tags ${device.tags}" }}")
                return
            }
            controller.start().resume().visible()
            reached(screen)
            println("First run: the consent button is pressed")
            screen.findViewById<View>(R.id.btn_perm_agree).performClick()
            // The intent started by the consent click becomes the next screen the loop builds.
            next = shadowOf(app).nextStartedActivity
        }
    }
}
