/*
 * Runs the whole app under Robolectric against a local notice server on a free loopback port and a
 * Shizuku stub, then waits for the startup to finish. It prints the screen and dialog texts, then
 * composes a screenshot of the page dimmed behind the centred dialog.
 */
package com.example.xdd

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import java.io.FileOutputStream
import java.nio.file.Paths
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import rikka.shizuku.Shizuku

/**
 * The start, not a test: runs the app under Robolectric against the notice server stand-in on a
 * free loopback port and the Shizuku stand-in, lets the startup finish, prints what the screen and
 * the open dialog say, and writes a screenshot to target/app.png. Run: mvn -q test -Dtest=AppRun
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class AppRun {
    @Test
    fun run() {
        // Port 0 lets the system pick a free port; responses come from the stubs directory.
        val server = NoticeServer.start(0, Paths.get("stubs"))
        // Set before the activity is built, so the sync started in onCreate sees this address.
        System.setProperty("xdd.server.url", "http://127.0.0.1:${server.address.port}")
        val app = RuntimeEnvironment.getApplication()
        // Hands the Shizuku client a stub binder, so pingBinder and service binding have something
        // to talk to.
        Shizuku.onBinderReceived(ShizukuServerStub(app), app.packageName)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits until the overlay is gone and some dialog has opened.
        idleUntil { !activity.startupOverlayShowing && ShadowDialog.getLatestDialog() != null }
        // Waits until the stats line shows an online count of 1.
        idleUntil { findText(activity.window.decorView, "累计用户")!!.text.endsWith("在线 1") }
        val dialog = ShadowDialog.getLatestDialog()

        println("== Screen")
        texts(activity.window.decorView).filter { it.isNotBlank() }.forEach { println(it) }
        println("== Dialog")
        texts(dialog.window!!.decorView).forEach { println(it) }

        // The screen as a person sees it: the page, dimmed, with the dialog in the middle.
        val screen = activity.window.decorView
        val shot = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(shot)
        screen.draw(canvas)
        // Semi-transparent black stands in for the dialog's dim.
        canvas.drawColor(Color.argb(150, 0, 0, 0))
        val box = dialog.window!!.decorView
        // Centres the dialog's decor view, as the window manager would.
        canvas.translate((screen.width - box.width) / 2f, (screen.height - box.height) / 2f)
        box.draw(canvas)
        FileOutputStream("target/app.png").use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/app.png")
        server.stop(0)
    }
}
