/*
 * Starts the stub server and builds AppMainActivity under Robolectric. It then lets the main
 * looper run, draws the window's decor view into a bitmap saved as a PNG, and prints each shown
 * text found in the view tree. The JUnit runner drives start(), and main runs the same class
 * through JUnitCore so it can be launched as a program.
 */
package com.Lanbevex.LibraryApp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.Lanbevex.LibraryApp.jetpack.AppMainActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubserver.StubServer
import java.io.File
import java.io.FileOutputStream

/** The README's start: the stub server, then AppMainActivity under Robolectric (the app's host here);
 *  writes a PNG of its window and prints the visible texts. Not a test (no *Test suffix). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        StubServer.start()
        val activity = Robolectric.buildActivity(AppMainActivity::class.java).setup().get()
        // Runs every queued main-looper task so that layout and posted callbacks are done before
        // drawing; drawing earlier could capture a half-built screen.
        shadowOf(Looper.getMainLooper()).idle()
        val decor = activity.window.decorView
        // Sized from the decor view's laid-out width and height; the xhdpi qualifier means two
        // pixels per dp, so 411dp of width becomes 822 pixels.
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bmp))
        // The screenshot.out system property chooses the path, falling back to
        // target/screenshot.png; absoluteFile gives a non-null parentFile for mkdirs.
        val out = File(System.getProperty("screenshot.out", "target/screenshot.png")).absoluteFile
        out.parentFile.mkdirs()
        FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $out (${bmp.width}x${bmp.height})")
        texts(decor).forEach { println("text: $it") }
    }

    /**
     * Walks the tree depth first in child order. A hidden view drops itself and all its children.
     * A TextView with empty text gives its hint, or an empty string when it has none.
     */
    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString().ifEmpty { v.hint?.toString() ?: "" })
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // The exit status is 0 only when every test passed; the trace of each failure goes to
            // stderr first.
            val r = JUnitCore.runClasses(AppStart::class.java)
            r.failures.forEach { System.err.println(it.trace) }
            System.exit(if (r.wasSuccessful()) 0 else 1)
        }
    }
}
