package com.telnelix.lanbackup

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.view.View
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.BackupServer
import stubs.MediaLibrary

/**
 * The start: runs the app as a phone would, with Robolectric as Android, against the stand-ins in
 * stubs/ (the computer's backup server over -Dbackup, the media library over -Dphotos). It taps
 * the views named in -Dtaps in turn and prints the screen on top, and any dialog, after each step.
 *   mvn -q test -Dtest=Start -Dphotos=DIR -Dbackup=DIR [-Dtaps=btnSelect,btnConfirm,btnBackup,btnDone] [-Drelease=URL]
 * It is not a test: the README's test command does not run it.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    private val app = RuntimeEnvironment.getApplication()
    private val screens = ArrayList<ActivityController<out Activity>>()
    private val looper = shadowOf(Looper.getMainLooper())

    @Test
    fun start() {
        Discovery.broadcastAddresses = listOf("127.0.0.1")
        Updater.releaseUrl = System.getProperty("release", "http://127.0.0.1:9422/latest.json")
        MediaLibrary.folder = File(System.getProperty("photos"))
        Robolectric.setupContentProvider(MediaLibrary::class.java, "media")
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        BackupServer(File(System.getProperty("backup")), "backup-server").use {
            screens.add(Robolectric.buildActivity(MainActivity::class.java).setup())
            settle("start")
            show("start")
            for (tap in System.getProperty("taps", "").split(',').filter { it.isNotBlank() }) {
                val root = dialog()?.window?.decorView ?: screens.last().get().window.decorView
                val id = listOf(app.packageName, "android").map { app.resources.getIdentifier(tap, "id", it) }.first { it != 0 }
                root.findViewById<View>(id)?.performClick() ?: error("no view $tap on this screen")
                settle(tap)
                show(tap)
            }
        }
    }

    private fun dialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun snapshot(): List<String> =
        Lab.texts(screens.last().get().window.decorView) + (dialog()?.let { Lab.texts(it.window!!.decorView) } ?: emptyList())

    /**
     * Runs the app's work, opening and closing screens as Android would, until nothing changes for
     * 4 s. A screen is printed as it stands when another opens over it.
     */
    private fun settle(step: String) {
        var last = snapshot()
        var since = System.currentTimeMillis()
        while (System.currentTimeMillis() - since < 4000) {
            if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
            val intent = shadowOf(app).nextStartedActivity
            if (intent?.component != null) {
                @Suppress("UNCHECKED_CAST")
                val type = app.classLoader.loadClass(intent.component!!.className) as Class<Activity>
                show(step)
                screens.add(Robolectric.buildActivity(type, intent).setup())
            } else if (intent != null) println("-> 交给系统：$intent")
            if (screens.size > 1 && screens.last().get().isFinishing) screens.removeAt(screens.size - 1).pause().stop().destroy()
            val now = snapshot()
            if (now != last) { last = now; since = System.currentTimeMillis() }
        }
    }

    private fun show(step: String) {
        println("== $step: ${screens.last().get().javaClass.simpleName}")
        Lab.texts(screens.last().get().window.decorView).filter { it.isNotBlank() }.forEach { println(it) }
        dialog()?.let { d -> println("-- 对话框"); Lab.texts(d.window!!.decorView).filter { it.isNotBlank() }.forEach { println(it) } }
    }
}
