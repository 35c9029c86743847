/*
 * Shows the summary of a finished backup, read from a Parcelable BackupEngine.Report passed as the
 * report intent extra, and closes when Done is pressed or when no report arrives.
 */
package com.telnelix.lanbackup

import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** 备份完成报告页。 */
class ReportActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report)
        // Android 13 and later use the typed lookup; older versions need the deprecated untyped
        // one.
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("report", BackupEngine.Report::class.java)
        } else {
            @Suppress("DEPRECATION") intent.getParcelableExtra<BackupEngine.Report>("report")
        }
        if (r == null) { finish(); return }
        findViewById<TextView>(R.id.tvDuration).text = BackupEngine.fmtDuration(r.durationMs)
        findViewById<TextView>(R.id.tvOk).text = "${r.okCount} 成功 · ${r.failCount} 失败"
        findViewById<TextView>(R.id.tvImg).text = "${r.imgCount} 张"
        findViewById<TextView>(R.id.tvVid).text = "${r.vidCount} 个"
        findViewById<TextView>(R.id.tvTotal).text = BackupEngine.fmt(r.totalBytes)
        findViewById<TextView>(R.id.tvAvg).text = BackupEngine.fmt(r.avgBps) + "/s"
        val title = findViewById<TextView>(R.id.tvFailTitle)
        val fail = findViewById<TextView>(R.id.tvFail)
        // With failures, the title keeps its layout text and the list shows one failure per line;
        // otherwise both are replaced by an all-succeeded message.
        if (r.failCount > 0) {
            fail.text = r.fails.joinToString("\n")
        } else {
            title.text = "全部成功 ✓"
            fail.text = "没有失败的文件，可放心锁屏。"
        }
        findViewById<Button>(R.id.btnDone).setOnClickListener { finish() }
    }
}
