package com.telnelix.lanbackup

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun opensItsScreenAndAsksForTheMediaPermissions() {
        Lab.photos("DCIM/a.jpg" to 10)
        val a = Lab.launch(grant = false)
        assertEquals("局域网相册备份", Lab.text(a, R.id.tvTitle))
        assertEquals("正在搜索电脑…（请确认已连同一 WiFi）", Lab.text(a, R.id.tvServer))
        assertEquals("需要相册权限才能备份", Lab.text(a, R.id.tvStats))
        assertEquals(listOf("选择文件", "开始备份", "手动连接"), listOf(R.id.btnSelect, R.id.btnBackup, R.id.btnManual).map { Lab.text(a, it) })
        assertEquals(listOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO),
            shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun statsCountTheLibraryImagesAndVideosSkippingEmptyFiles() {
        Lab.photos("DCIM/a.jpg" to 1000, "DCIM/b.mp4" to 3000, "Pictures/c.png" to 500, "DCIM/empty.jpg" to 0, "notes.txt" to 50)
        val a = Lab.launch()
        Lab.waitFor { Lab.text(a, R.id.tvStats).startsWith("相册") }
        assertEquals("相册 3 个文件 · 4 KB · 本地已备份记录 0 条", Lab.text(a, R.id.tvStats))
    }
}
