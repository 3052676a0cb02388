package com.ralvozo.iptvnovaplayertv

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import com.ralvozo.iptvnovaplayertv.stubs.XtreamStubServer
import org.junit.rules.ExternalResource
import java.io.File

/** Starts the stand-in Xtream server on 127.0.0.1 (free port) around each test. */
class StubServerRule : ExternalResource() {
    lateinit var server: XtreamStubServer
    val url get() = server.url
    override fun before() { server = XtreamStubServer().start() }
    override fun after() { server.stop() }
}

/** Draws the activity's window into target/screenshots/NAME.png (tests run with GraphicsMode NATIVE). */
fun saveScreenshot(activity: Activity, name: String): File {
    val file = File("target/screenshots/$name.png").apply { parentFile?.mkdirs() }
    activity.runOnUiThread {
        val view = activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    return file
}
