package com.telnelix.lanbackup

import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BackupServer

@RunWith(RobolectricTestRunner::class)
class SelectorTest {
    private val backup: File = Files.createTempDirectory("backup").toFile()

    private fun select(a: MainActivity): SelectorActivity {
        a.findViewById<View>(R.id.btnSelect).performClick()
        return Lab.next(SelectorActivity::class.java).also { s -> Lab.waitFor { Lab.text(s, R.id.tvSelCount).isNotEmpty() } }
    }

    private fun backUpAndList(a: MainActivity): List<String> {
        a.findViewById<View>(R.id.btnBackup).performClick()
        Lab.next(ReportActivity::class.java)
        return backup.walk().filter { it.isFile }.map { it.relativeTo(backup).path }.sorted().toList()
    }

    @Test
    fun groupsFiltersTicksAndHandsTheTickedFilesToTheNextBackup() {
        Lab.photos("DCIM/Camera/a.jpg" to 100, "DCIM/Camera/b.mp4" to 200, "Pictures/c.png" to 300)
        BackupServer(backup, "pc").use {
            val a = Lab.launch().also { a -> Lab.waitFor { a.serverInfo != null } }
            val s = select(a)
            val list = s.findViewById<LinearLayout>(R.id.listContainer)
            val titles = Lab.texts(list).filter { it.contains("（") }
            assertEquals(setOf("DCIM/Camera  （2）", "Pictures  （1）"), titles.toSet())
            assertEquals("已选 0 个 / 共 3 个", Lab.text(s, R.id.tvSelCount))
            s.findViewById<View>(R.id.btnVideo).performClick()
            assertEquals(listOf("b.mp4  🎬"), Lab.texts(list).filter { it.contains(".") && !it.contains("（") })
            s.findViewById<View>(R.id.btnImage).performClick()
            assertEquals("已选 0 个 / 共 2 个", Lab.text(s, R.id.tvSelCount))
            s.findViewById<View>(R.id.tvSelHint).performClick()
            assertEquals("已选 2 个 / 共 2 个", Lab.text(s, R.id.tvSelCount))
            assertEquals("取消全选", Lab.text(s, R.id.tvSelHint))
            s.findViewById<View>(R.id.tvSelHint).performClick()
            assertEquals("已选 0 个 / 共 2 个", Lab.text(s, R.id.tvSelCount))
            s.findViewById<View>(R.id.btnAll).performClick()
            val row = (0 until list.childCount).map { list.getChildAt(it) }.first { Lab.texts(it).contains("c.png") }
            row.performClick()
            assertEquals(true, row.findViewById<CheckBox>(R.id.cb).isChecked)
            assertEquals("已选 1 个 / 共 3 个", Lab.text(s, R.id.tvSelCount))
            s.findViewById<View>(R.id.btnConfirm).performClick()
            assertTrue(s.isFinishing)
            assertEquals(listOf("Pictures/c.png"), backUpAndList(a))
        }
    }

    @Test
    fun cancelLeavesTheNextBackupOnTheWholeLibrary() {
        Lab.photos("DCIM/a.jpg" to 100, "DCIM/b.mp4" to 200)
        BackupServer(backup, "pc").use {
            val a = Lab.launch().also { a -> Lab.waitFor { a.serverInfo != null } }
            val s = select(a)
            s.findViewById<View>(R.id.btnCancel).performClick()
            assertTrue(s.isFinishing)
            assertEquals(listOf("DCIM/a.jpg", "DCIM/b.mp4"), backUpAndList(a))
        }
    }

    @Test
    fun anEmptyLibrarySaysSo() {
        Lab.photos()
        val s = select(Lab.launch(discover = false))
        assertEquals("没有可备份的媒体文件", Lab.text(s, R.id.tvSelCount))
    }
}
