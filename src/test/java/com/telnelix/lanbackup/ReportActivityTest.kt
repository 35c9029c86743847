package com.telnelix.lanbackup

import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReportActivityTest {
    private fun open(report: BackupEngine.Report?): ReportActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), ReportActivity::class.java)
        if (report != null) intent.putExtra("report", report)
        return Robolectric.buildActivity(ReportActivity::class.java, intent).setup().get()
    }

    @Test
    fun showsTheReportWithItsFailures() {
        val r = open(BackupEngine.Report(125_000, 3 * 1024 * 1024, 2, 1, 3, 2, listOf("DCIM/x.jpg", "DCIM/y.mp4"), 2048))
        assertEquals(listOf("2 分 5 秒", "3 成功 · 2 失败", "2 张", "1 个", "3.0 MB", "2 KB/s", "失败的文件", "DCIM/x.jpg\nDCIM/y.mp4"),
            listOf(R.id.tvDuration, R.id.tvOk, R.id.tvImg, R.id.tvVid, R.id.tvTotal, R.id.tvAvg, R.id.tvFailTitle, R.id.tvFail)
                .map { Lab.text(r, it) })
        r.findViewById<View>(R.id.btnDone).performClick()
        assertTrue(r.isFinishing)
    }

    @Test
    fun aReportWithoutFailuresSaysAllSucceeded() {
        val r = open(BackupEngine.Report(5_000, 100, 1, 0, 1, 0, emptyList(), 20))
        assertEquals("全部成功 ✓", Lab.text(r, R.id.tvFailTitle))
        assertEquals("没有失败的文件，可放心锁屏。", Lab.text(r, R.id.tvFail))
    }

    @Test
    fun withoutAReportTheScreenCloses() {
        assertTrue(open(null).isFinishing)
    }
}
