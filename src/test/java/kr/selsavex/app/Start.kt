/*
 * The start: the host's part and no more. Runs the stand-in from stubs/ on stubs/backend.json,
 * launches MainActivity under Robolectric, draws its window to target/screen.png and prints the
 * texts on the screen. `mvn -q test -Dtest=Start`; surefire's default patterns leave it out.
 */
package kr.selsavex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import stubs.Backend

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start : Kit() {
    @Test
    fun start() {
        val server = Backend(File("stubs/backend.json")).start()
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            ShadowLooper.idleMainLooper()
            val root = activity.window.decorView
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 1920)
            val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            texts(root).filter { it.isNotBlank() }.forEach(::println)
            println("screen: target/screen.png")
        } finally {
            server.stop()
        }
    }
}
