package com.telnelix.lanbackup

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.BackupServer

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    private fun backupFolder() = Files.createTempDirectory("backup").toFile()

    @Test
    fun discoveryConnectsAndPingsTheComputer() {
        Lab.photos()
        val folder = backupFolder().apply { File(this, "old.jpg").writeBytes(ByteArray(5)) }
        BackupServer(folder, "pc").use {
            val a = Lab.launch()
            Lab.waitFor { Lab.text(a, R.id.tvLog).contains("服务器就绪") }
            assertEquals("已连接：pc（127.0.0.1）", Lab.text(a, R.id.tvServer))
            assertTrue(Lab.text(a, R.id.tvLog).endsWith("服务器就绪，已备份 1 个文件（5 B）"))
        }
    }

    private fun connectManually(a: MainActivity, host: String) {
        a.findViewById<View>(R.id.btnManual).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        Lab.views(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText(host)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun manualConnectPingsTheTypedHost() {
        Lab.photos()
        BackupServer(backupFolder(), "pc").use {
            val a = Lab.launch(discover = false)
            connectManually(a, "  ")
            assertNull(a.serverInfo)
            assertNull(ShadowToast.getLatestToast())
            connectManually(a, "127.0.0.1")
            Lab.waitFor { a.serverInfo != null }
            assertEquals("已连接：127.0.0.1（127.0.0.1）", Lab.text(a, R.id.tvServer))
        }
    }

    @Test
    fun unreachableHostAndBackupWithoutAComputerGiveToasts() {
        Lab.photos("DCIM/a.jpg" to 10)
        val a = Lab.launch(discover = false)
        a.findViewById<View>(R.id.btnBackup).performClick()
        assertEquals("还没连上电脑，请先点「手动连接」或等待自动发现", ShadowToast.getTextOfLatestToast())
        connectManually(a, "127.0.0.1")
        Lab.waitFor { ShadowToast.getTextOfLatestToast() == "连不上 127.0.0.1:9420" }
        assertNull(a.serverInfo)
    }
}
