package be.jalbetor

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command, not a test (surefire's default run leaves it out): starts the app
 * under Robolectric as Android does, prints the texts on its screen and saves a screenshot.
 * The screen to show can be picked with -Dscreen=⚙ (any clickable text on Home).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @Test
    fun start() {
        val app = AppDriver.launch()
        System.getProperty("screen")?.takeIf { it.isNotBlank() }?.let { app.click(it) }
        app.settle(2000)
        println("---- on the screen ----")
        app.texts().forEach(::println)
        val view = app.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screenshot.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- screenshot: ${file.absolutePath} (${view.width}x${view.height})")
    }
}
