/*
 * Drives the app's single screen: it finds a desktop backup server on the LAN, either by repeated
 * discovery or from a typed host, then runs a backup through BackupEngine and shows its progress
 * and log. Discovery, gallery stats, server pings and the update check run on Dispatchers.IO
 * inside lifecycleScope and switch back to Main for every view change. The chosen server is kept
 * in serverInfo, which must be set before a backup can start. A selection made in SelectorActivity
 * reaches the backup through SelectionHolder.items, and engine events are forwarded to handleEvent
 * on the UI thread until a Finished event resets the screen and opens ReportActivity.
 */
package com.telnelix.lanbackup

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private lateinit var tvServer: TextView
    private lateinit var tvStats: TextView
    private lateinit var btnBackup: Button
    private lateinit var btnSelect: Button
    private lateinit var progress: ProgressBar
    private lateinit var tvProgress: TextView
    private lateinit var tvLog: TextView

    private lateinit var db: BackupDb
    /**
     * Non-null from the moment onBackupClicked creates an engine until handleEvent receives
     * Finished.
     */
    private var engine: BackupEngine? = null
    private var multicastLock: WifiManager.MulticastLock? = null
    /**
     * Capped at 200 entries by appendLog, oldest first out.
     */
    private val logLines = mutableListOf<String>()

    /**
     * Set when the selector opens and cleared on Finished; while set, onBackupClicked takes
     * SelectionHolder.items, which is still null if nothing was picked, and null means the whole
     * gallery.
     */
    private var pendingSelected = false   // 用户是否通过选择页指定了范围
    /**
     * Readable from outside but only assigned in onServerFound.
     */
    var serverInfo: Discovery.ServerInfo? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        tvServer = findViewById(R.id.tvServer)
        tvStats = findViewById(R.id.tvStats)
        btnBackup = findViewById(R.id.btnBackup)
        btnSelect = findViewById(R.id.btnSelect)
        progress = findViewById(R.id.progress)
        tvProgress = findViewById(R.id.tvProgress)
        tvLog = findViewById(R.id.tvLog)
        tvLog.movementMethod = ScrollingMovementMethod()

        db = BackupDb(this)

        btnBackup.setOnClickListener { onBackupClicked() }
        btnSelect.setOnClickListener { openSelector() }
        findViewById<Button>(R.id.btnManual).setOnClickListener { showManualDialog() }

        // The permission request returns at once, so refreshStats just below may still see missing
        // permissions and show the permission message instead of counts.
        requestPermissionsIfNeeded()
        startDiscovery()
        refreshStats()
        checkUpdate()
    }

    override fun onDestroy() {
        // One release is enough because startDiscovery makes the lock non-reference-counted.
        multicastLock?.release()
        super.onDestroy()
    }

    // ---------- 权限 ----------
    private fun neededPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            /**
             * On API 33 and later the separate image and video permissions replace
             * READ_EXTERNAL_STORAGE.
             */
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        else arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)

    private fun requestPermissionsIfNeeded() {
        val missing = neededPermissions().filter {
            checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), 1001)
    }

    private fun hasPermissions() = neededPermissions().all {
        checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
    }

    // ---------- 局域网发现 ----------
    private fun startDiscovery() {
        // 获取 WiFi 组播锁
        try {
            val wifi = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val lock = wifi.createMulticastLock("lanbackup")
            lock.setReferenceCounted(false)
            lock.acquire()
            multicastLock = lock
        } catch (_: Exception) {}

        tvServer.text = "正在搜索电脑…（请确认已连同一 WiFi）"
        lifecycleScope.launch(Dispatchers.IO) {
            var found: Discovery.ServerInfo? = null
            // Up to six discovery attempts, stopping early once a server is found or the activity
            // is finishing.
            for (i in 0 until 6) {
                if (found != null || isFinishing) break
                found = Discovery.discover(2500)
                if (found == null) {
                    // Only updates the status while nothing is connected, so a manual connection
                    // made meanwhile is not overwritten.
                    launch(Dispatchers.Main) { if (serverInfo == null) tvServer.text = "正在搜索电脑…（第 ${i + 1} 次）" }
                }
            }
            // Copied to a val so the Main block sees a fixed value and can smart-cast it.
            val info = found
            launch(Dispatchers.Main) {
                // A discovered server replaces any manually chosen one; the not-found text only
                // appears when no server is set.
                if (info != null) onServerFound(info) else if (serverInfo == null) {
                    tvServer.text = "未找到电脑 · 点「手动连接」输入 IP"
                }
            }
        }
    }

    fun onServerFound(info: Discovery.ServerInfo) {
        // Set before the ping finishes, so a backup can start even if the ping later fails.
        serverInfo = info
        tvServer.text = "已连接：${info.name}（${info.host}）"
        appendLog("发现电脑端：${info.name} · ${info.baseUrl}")
        lifecycleScope.launch(Dispatchers.IO) {
            val ping = Uploader(info.baseUrl).ping()
            launch(Dispatchers.Main) {
                if (ping != null) {
                    appendLog("服务器就绪，已备份 ${ping.optInt("fileCount")} 个文件（${BackupEngine.fmt(ping.optLong("totalSize"))}）")
                } else appendLog("⚠ 服务器 ping 失败，请检查电脑端是否放行")
            }
        }
    }

    private fun showManualDialog() {
        val input = EditText(this).apply {
            hint = "例如 192.168.1.100"
            setText(serverInfo?.host ?: "")
        }
        val wrap = LinearLayout(this).apply {
            setPadding(60, 40, 60, 0); addView(input)
        }
        AlertDialog.Builder(this)
            .setTitle("手动连接电脑")
            .setMessage("输入电脑端窗口里显示的 IP 地址")
            .setView(wrap)
            .setPositiveButton("连接") { _, _ ->
                val host = input.text.toString().trim().removePrefix("http://").trimEnd('/')
                if (host.isEmpty()) return@setPositiveButton
                // The typed host doubles as the display name and the port is fixed at 9420; unlike
                // discovery, onServerFound runs only after a successful ping.
                val info = Discovery.ServerInfo(host, 9420, host)
                lifecycleScope.launch(Dispatchers.IO) {
                    val ping = Uploader(info.baseUrl).ping()
                    launch(Dispatchers.Main) {
                        if (ping != null) onServerFound(info)
                        else Toast.makeText(this@MainActivity, "连不上 $host:9420", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    // ---------- 选择 / 统计 ----------
    private fun openSelector() {
        // Clears any earlier selection so the selector starts from nothing.
        SelectionHolder.items = null
        pendingSelected = true
        startActivity(Intent(this, SelectorActivity::class.java))
    }

    private fun refreshStats() {
        if (!hasPermissions()) { tvStats.text = "需要相册权限才能备份"; return }
        tvStats.text = "正在统计相册…"
        lifecycleScope.launch(Dispatchers.IO) {
            // Counts come from a full scan; the done count comes from the local database and can
            // differ from the gallery size.
            val all = Scanner.scan(this@MainActivity)
            val total = all.sumOf { it.size }
            val done = db.doneCount()
            launch(Dispatchers.Main) {
                tvStats.text = "相册 ${all.size} 个文件 · ${BackupEngine.fmt(total)} · 本地已备份记录 $done 条"
            }
        }
    }

    private fun deviceName(): String {
        val manufacturer = Build.MANUFACTURER.lowercase()
        val model = Build.MODEL
        // With MANUFACTURER "Acme", MODEL "acme X1" is kept as is, while MODEL "X1" becomes "Acme
        // X1".
        return if (model.lowercase().startsWith(manufacturer)) model else "${Build.MANUFACTURER} $model"
    }

    // ---------- 备份 ----------
    private fun onBackupClicked() {
        // The same button stops a running backup; no second one starts until the first has finished.
        engine?.let {
            if (it.running) it.stop()
            return
        }
        val info = serverInfo
        if (info == null) {
            Toast.makeText(this, "还没连上电脑，请先点「手动连接」或等待自动发现", Toast.LENGTH_SHORT).show()
            return
        }
        if (!hasPermissions()) { requestPermissionsIfNeeded(); return }

        // A selection is used only when the selector was opened since the last finished backup.
        val selected = if (pendingSelected) SelectionHolder.items else null
        logLines.clear(); tvLog.text = ""
        appendLog("备份目标：${info.name}（${info.host}）")
        if (selected != null) appendLog("已选 ${selected.size} 个文件进行备份")
        else appendLog("未指定范围，将备份全部相册（图片+视频）")

        // Keeps the screen on for the whole backup; the Finished branch of handleEvent clears it.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The callback may arrive off the main thread, so every event is posted to the UI thread
        // before touching views.
        val engine = BackupEngine(this, db) { ev ->
            runOnUiThread { handleEvent(ev) }
        }
        this.engine = engine
        // The engine runs in lifecycleScope, so its work is tied to this activity's lifecycle.
        engine.start(lifecycleScope, info.baseUrl, selected, deviceName())
    }

    private fun handleEvent(ev: BackupEngine.Event) {
        when (ev) {
            is BackupEngine.Event.Log -> appendLog(ev.msg)
            is BackupEngine.Event.Progress -> {
                // Integer percent; for example 512 MB done of 2048 MB gives 51200/2048 = 25, and a
                // zero total gives 0 instead of dividing by zero.
                val pct = if (ev.totalBytes > 0) (ev.doneBytes * 100 / ev.totalBytes).toInt() else 0
                progress.progress = pct
                val sb = StringBuilder("$pct% · ${BackupEngine.fmt(ev.doneBytes)} / ${BackupEngine.fmt(ev.totalBytes)}")
                if (ev.speedBps > 0) sb.append(" · ${BackupEngine.fmt(ev.speedBps)}/s")
                if (ev.etaSec > 0) sb.append(" · 预计剩余 ${BackupEngine.fmtEta(ev.etaSec)}")
                sb.append(" · ${ev.doneFiles}/${ev.totalFiles} 个")
                tvProgress.text = sb.toString()
                // Relabelled on every progress event so the button reads as stop while work is
                // running.
                btnBackup.text = "停止备份"
            }
            is BackupEngine.Event.Finished -> {
                // Resets selection and engine so the next click starts a fresh backup over the
                // whole gallery unless the selector is opened again.
                pendingSelected = false
                SelectionHolder.items = null
                engine = null
                progress.progress = 100
                btnBackup.text = "开始备份"
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                val r = ev.report
                appendLog(if (r.failCount == 0) "全部完成 ✓" else "完成，失败 ${r.failCount} 个（可重跑一次续传）")
                refreshStats()
                // The report travels to ReportActivity as an Intent extra under the key "report".
                startActivity(Intent(this, ReportActivity::class.java).putExtra("report", r))
            }
        }
    }

    fun appendLog(msg: String) {
        // Timestamps use the device's local time.
        val ts = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        logLines.add("[$ts] $msg")
        // Drops the oldest lines until at most 200 remain.
        while (logLines.size > 200) logLines.removeAt(0)
        tvLog.text = logLines.joinToString("\n")
        // Posted so the scroll runs after the new text has been laid out.
        tvLog.post { tvLog.scrollTo(0, tvLog.height) }
    }

    // ---------- 自动更新 ----------
    private fun checkUpdate() {
        lifecycleScope.launch(Dispatchers.IO) {
            val info = Updater.fetchLatest()
            // The dialog only appears when Updater reports a newer version and returned info.
            if (Updater.hasUpdate(localVersionCode(), info) && info != null) {
                launch(Dispatchers.Main) { showUpdateDialog(info) }
            }
        }
    }

    private fun localVersionCode(): Int = try {
        val pi = packageManager.getPackageInfo(packageName, 0)
        // On API 28 and later the long version code is narrowed to Int.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode.toInt() else {
            @Suppress("DEPRECATION") pi.versionCode
        }
    } catch (e: Exception) { 1 }

    fun showUpdateDialog(info: Updater.UpdateInfo) {
        // An empty release note is replaced by a default hint.
        val note = if (info.note.isNotEmpty()) info.note else "点击「立即更新」，下载完成后自动安装"
        AlertDialog.Builder(this)
            .setTitle("发现新版本 v${info.version}")
            .setMessage(note)
            .setPositiveButton("立即更新") { _, _ -> Updater.downloadAndInstall(this, info) }
            .setNegativeButton("稍后", null)
            .show()
    }
}
