/*
 * Starts MainActivity on the same phone-like setup the tests use, at 360x740 dp xhdpi with native
 * graphics so drawing yields real pixels. It then draws the window's decor view into a bitmap of
 * the root's laid-out size and writes it as a PNG, printing the absolute path.
 */
package com.torrato.phonex.os11filter

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start, not a test (surefire leaves it out): `mvn test -Dtest=StartApp` starts MainActivity on a phone-like
 * device and writes its screen to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        Phone.setUp()
        val activity = Phone.start().get()
        val root = activity.window.decorView
        // The root has its laid-out size because Phone.start returns once the activity is visible
        // and idle; a zero width or height would make createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start-screen.png").absoluteFile
        // PNG is lossless, so the quality argument of 100 has no effect. use closes the stream
        // even when compress throws.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to $file")
    }
}
