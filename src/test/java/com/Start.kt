/*
 * Launches whatever activity the package's launch intent names and waits for the server name to
 * appear. It then prints the connection state and the server, and saves a PNG of the whole window
 * to target/main.png. It runs on Robolectric with native graphics at a 360 by 640 dp size, so the
 * drawing follows a real layout pass.
 */
package com

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ultra.cyber.vpn.pro.R

// Starts the app as its launcher does, with Robolectric as its host: mvn -q test -Dtest=Start
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The class comes from the launch intent's component, so the run follows whatever the
        // manifest declares as the launcher.
        val screen = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(screen, launch).setup().get()
        val name = activity.findViewById<TextView>(R.id.tv_name)
        // Polls up to 50 times, 100 ms apart, running main-looper tasks each time, until the name
        // is set, because io work is not made inline here and may finish on another thread.
        for (i in 1..50) {
            if (name.text.isNotEmpty()) break
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // One more simulated second lets delayed main-thread tasks run before the capture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        println("State: " + activity.findViewById<TextView>(R.id.tv_connection_state).text)
        println("Server: " + name.text)
        val view = activity.window.decorView
        // Uses the decor view's laid-out size, and draw renders the whole window into the bitmap.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/main.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
