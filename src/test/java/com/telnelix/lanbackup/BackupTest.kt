package com.telnelix.lanbackup

import android.view.View
import android.widget.Button
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BackupServer

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    private val backup: File = Files.createTempDirectory("backup").toFile()

    /** Starts the app connected to the computer's stand-in, presses backup and opens the report. */
    private fun backUp(a: MainActivity): ReportActivity {
        a.findViewById<View>(R.id.btnBackup).performClick()
        return Lab.next(ReportActivity::class.java)
    }

    private fun connected(): MainActivity = Lab.launch().also { a -> Lab.waitFor { a.serverInfo != null } }

    @Test
    fun backsUpWhatTheComputerLacksAndASecondRunUploadsNothing() {
        val photos = Lab.photos("DCIM/Camera/a.jpg" to 70_000, "DCIM/Camera/b.mp4" to 300_000, "Pictures/c.png" to 900)
        File(backup, "Pictures").mkdirs()
        File(photos, "Pictures/c.png").copyTo(File(backup, "Pictures/c.png"))
        BackupServer(backup, "pc").use {
            val a = connected()
            val report = backUp(a)
            assertEquals("2 成功 · 0 失败", Lab.text(report, R.id.tvOk))
            assertEquals(listOf("1 张", "1 个", "361 KB"), listOf(R.id.tvImg, R.id.tvVid, R.id.tvTotal).map { Lab.text(report, it) })
            assertEquals("全部成功 ✓", Lab.text(report, R.id.tvFailTitle))
            for (path in listOf("DCIM/Camera/a.jpg", "DCIM/Camera/b.mp4")) {
                assertArrayEquals(File(photos, path).readBytes(), File(backup, path).readBytes())
                assertEquals(File(photos, path).lastModified() / 1000, File(backup, path).lastModified() / 1000)
            }
            Lab.waitFor { Lab.text(a, R.id.tvStats).endsWith("本地已备份记录 3 条") }

            val again = backUp(a)
            assertEquals("0 成功 · 0 失败", Lab.text(again, R.id.tvOk))
            assertTrue(Lab.text(a, R.id.tvLog).contains("全部已备份，没有新文件 ✓"))
        }
    }

    @Test
    fun theBackupButtonStopsARunningBackupAfterTheFilesInFlight() {
        val names = (1..30).map { "DCIM/p$it.jpg" to 2_000_000 }
        Lab.photos(*names.toTypedArray())
        BackupServer(backup, "pc").use {
            val a = connected()
            val button = a.findViewById<Button>(R.id.btnBackup)
            button.performClick()
            Lab.waitFor { button.text == "停止备份" }
            button.performClick()
            val report = Lab.next(ReportActivity::class.java)
            val stored = File(backup, "DCIM").list()!!.size
            assertTrue(stored in 1..29)
            assertEquals("$stored 成功 · 0 失败", Lab.text(report, R.id.tvOk))
            assertEquals("开始备份", button.text)
        }
    }

    @Test
    fun anUploadTheComputerRefusesFailsAfterThreeTries() {
        Lab.photos("DCIM/a.jpg" to 1000)
        File(backup, "DCIM").writeText("a file where the folder should be")
        BackupServer(backup, "pc").use {
            val a = connected()
            val report = backUp(a)
            assertEquals("0 成功 · 1 失败", Lab.text(report, R.id.tvOk))
            assertEquals("DCIM/a.jpg", Lab.text(report, R.id.tvFail))
            assertTrue(Lab.text(a, R.id.tvLog).contains("重试 3/3：a.jpg"))
        }
    }
}
