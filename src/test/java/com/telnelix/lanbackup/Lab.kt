package com.telnelix.lanbackup

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.nio.file.Files
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.MediaLibrary

/** The tests' set-up: the media stand-in over a folder they make, settings pointed at this machine, and waiting on the main looper. */
object Lab {
    /** Files of the given sizes under a new folder that the media stand-in serves; each file's bytes differ. */
    fun photos(vararg files: Pair<String, Int>): File {
        val dir = Files.createTempDirectory("photos").toFile()
        for ((path, size) in files) {
            File(dir, path).apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(size) { (it * 7 + path.hashCode()).toByte() })
        }
        MediaLibrary.folder = dir
        Robolectric.setupContentProvider(MediaLibrary::class.java, "media")
        return dir
    }

    fun launch(grant: Boolean = true, discover: Boolean = true, release: String = "http://127.0.0.1:9/latest.json"): MainActivity {
        Discovery.broadcastAddresses = if (discover) listOf("127.0.0.1") else emptyList()
        Updater.releaseUrl = release
        SelectionHolder.items = null
        if (grant) shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Runs the main looper's tasks one by one until cond holds. */
    fun waitFor(cond: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            if (System.currentTimeMillis() > end) fail("timed out")
            if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
        }
    }

    /** The next activity the app started, created as Android would. */
    fun <T : Activity> next(type: Class<T>): T {
        var intent: Intent? = null
        waitFor { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.also { intent = it } != null }
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** v and every view under it, in layout order. */
    fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    fun texts(v: View): List<String> = views(v).filterIsInstance<TextView>().map { it.text.toString() }
}
