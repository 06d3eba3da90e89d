/*
 * One test drives the whole start-up. It points the stored server URL at a stub server, builds
 * SplashActivity, and waits until that activity asks to start another. It builds that screen from
 * the same intent, collects its visible texts and draws its decor view into a PNG. texts recurses
 * through visible groups only, so a hidden parent hides all its children, and the server is
 * stopped in finally whatever fails.
 */
package com.syretor.amy

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.syretor.amy.ui.SplashActivity
import com.syretor.amy.utils.AppSettings
import com.syretor.stubs.OnlineServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.nio.file.Paths

/**
 * Starts the app as its launcher does, with Robolectric as the host: the online server stand-in
 * runs on this machine, SplashActivity opens the screen it starts, whose texts are printed and
 * whose picture is written to target/app-screen.png. Run: mvn -q test -Dtest=AppRunner
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRunner {

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        // Buttons and edit fields count too, as TextView subclasses, each listed by its own class
        // name.
        view is TextView -> listOf("${view.javaClass.simpleName}: ${view.text}")
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val server = OnlineServer(0, app.getString(R.string.server_user_name), app.getString(R.string.server_password),
            Paths.get(OnlineServer.DEFAULT_CONFIGURATIONS))
        server.start()
        // commit writes synchronously, so the URL is stored before SplashActivity starts.
        AppSettings.getPreferences(app).edit().putString(AppSettings.SERVER_URL, server.url).commit()
        try {
            Robolectric.buildActivity(SplashActivity::class.java).setup()
            var started: Intent? = null
            // nextStartedActivity removes the intent it returns, so the loop keeps it in started.
            waitUntil { started = shadowOf(app).nextStartedActivity; started != null }
            @Suppress("UNCHECKED_CAST")
            val screen = Class.forName(started!!.component!!.className) as Class<Activity>
            // Building from the started intent gives the screen the same extras that
            // SplashActivity passed.
            val activity = Robolectric.buildActivity(screen, started).setup().get()
            waitUntil { true }

            val root = activity.window.decorView
            println("Screen: ${activity.javaClass.simpleName}")
            texts(root).forEach { println("  $it") }
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val picture = File("target/app-screen.png")
            // PNG is lossless, so the quality value of 100 has no effect.
            picture.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Picture: ${picture.absolutePath}")
        } finally {
            server.stop()
        }
    }
}
