package com.telnelix.lanbackup

import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.ReleaseHost

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val apk = ByteArray(3000) { (it % 251).toByte() }

    private fun host(versionCode: Int): ReleaseHost {
        val dir = Files.createTempDirectory("release").toFile()
        File(dir, "latest.json").writeText("""{"versionCode":$versionCode,"version":"1.1","note":"修复若干问题","apk":"app.apk"}""")
        File(dir, "app.apk").writeBytes(apk)
        return ReleaseHost(dir, 0)
    }

    @Test
    fun aNewerReleaseIsOfferedAndItsApkHandedToTheInstaller() {
        Lab.photos()
        host(2).use { h ->
            val a = Lab.launch(discover = false, release = "http://127.0.0.1:${h.port()}/latest.json")
            Lab.waitFor { ShadowDialog.getLatestDialog() != null }
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(Lab.texts(dialog.window!!.decorView).containsAll(listOf("发现新版本 v1.1", "修复若干问题")))
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            var intent: Intent? = null
            Lab.waitFor { shadowOf(a).nextStartedActivity?.also { intent = it } != null }
            assertEquals(Intent.ACTION_VIEW, intent!!.action)
            assertEquals("application/vnd.android.package-archive", intent!!.type)
            val read = RuntimeEnvironment.getApplication().contentResolver.openInputStream(intent!!.data!!)!!.use { it.readBytes() }
            assertArrayEquals(apk, read)
        }
    }

    @Test
    fun noDialogForAReleaseThatIsNotNewerOrNoReleaseHost() {
        Lab.photos()
        host(1).use { h ->
            Lab.launch(discover = false, release = "http://127.0.0.1:${h.port()}/latest.json")
            Lab.launch(discover = false)
            Thread.sleep(1500)
            shadowOf(android.os.Looper.getMainLooper()).idle()
            assertNull(ShadowDialog.getLatestDialog())
        }
    }
}
