/*
 * Runs one backup pass on an IO coroutine. Items come from a preset list or a scan. Items the
 * local db already records are dropped, the server is asked which remaining paths it needs, and
 * those files are uploaded with at most three transfers at once. Log, progress and final-report
 * events all go out through onEvent. The atomic counters and failList are shared by the upload
 * workers, reset only once an upload list exists, and read in start's finally block to build the
 * Report. stop only clears running, which workers poll before and between attempts.
 */
package com.telnelix.lanbackup

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * 备份引擎：扫描 -> 整批查重 -> 3 路并发上传(带进度) -> 回报结果。
 * 引擎只产出事件(Event)，UI 层订阅；running 期间不会重复启动。
 */
class BackupEngine(
    private val context: Context,
    private val db: BackupDb,
    private val onEvent: (Event) -> Unit,
) {
    /**
     * The three kinds of event pushed to onEvent; Progress carries speed in bytes per second and
     * ETA in seconds.
     */
    sealed class Event {
        data class Log(val msg: String) : Event()
        data class Progress(
            val doneBytes: Long, val totalBytes: Long,
            val doneFiles: Int, val totalFiles: Int,
            val speedBps: Long, val etaSec: Long
        ) : Event()
        data class Finished(val report: Report) : Event()
    }

    data class Report(
        val durationMs: Long,
        val totalBytes: Long,
        val imgCount: Int,
        val vidCount: Int,
        val okCount: Int,
        val failCount: Int,
        val fails: List<String>,
        val avgBps: Long,
    ) : Parcelable {
        /**
         * Reads fields in exactly the order writeToParcel writes them, so both sides must change
         * together; a null string list becomes an empty list.
         */
        constructor(p: Parcel) : this(
            p.readLong(), p.readLong(),
            p.readInt(), p.readInt(), p.readInt(), p.readInt(),
            p.createStringArrayList() ?: emptyList(), p.readLong()
        )
        override fun writeToParcel(p: Parcel, flags: Int) {
            p.writeLong(durationMs); p.writeLong(totalBytes)
            p.writeInt(imgCount); p.writeInt(vidCount)
            p.writeInt(okCount); p.writeInt(failCount)
            p.writeStringList(fails); p.writeLong(avgBps)
        }
        override fun describeContents(): Int = 0
        /**
         * Android's Parcelable lookup uses this CREATOR to rebuild a Report from a Parcel.
         */
        companion object CREATOR : Parcelable.Creator<Report> {
            override fun createFromParcel(p: Parcel) = Report(p)
            override fun newArray(size: Int) = arrayOfNulls<Report>(size)
        }
    }

    /**
     * Set true by start and false by stop or by the run's finally block; it blocks a second start
     * while a run is active and tells workers to quit.
     */
    @Volatile var running = false
        private set

    private val doneBytes = AtomicLong(0)
    private val doneFiles = AtomicInteger(0)
    private val failFiles = AtomicInteger(0)
    /**
     * Starts at 1 and is replaced by the upload count before any Progress is emitted from a
     * transfer.
     */
    private val totalFiles = AtomicInteger(1)
    private val imgCount = AtomicInteger(0)
    private val vidCount = AtomicInteger(0)
    /**
     * Workers append to this concurrently, so every access goes through synchronized(failList).
     */
    private val failList = ArrayList<String>()

    // 速度/ETA：滑动窗口内的 (时间戳ms, 累计字节)
    private val speedWindow = ArrayDeque<Pair<Long, Long>>()

    fun start(scope: CoroutineScope, serverUrl: String, items: List<MediaItem>? = null, deviceName: String = "") {
        if (running) return
        running = true
        // The finally block emits Finished even after an early return or an exception. Example:
        // 10,485,760 bytes in 5000 ms gives avg = 10,485,760 * 1000 / 5000 = 2,097,152 B/s.
        scope.launch(Dispatchers.IO) {
            val t0 = System.currentTimeMillis()
            try {
                run(serverUrl, items, deviceName)
            } catch (e: Exception) {
                emit(Event.Log("备份中断：${e.message}"))
            } finally {
                running = false
                val dur = System.currentTimeMillis() - t0
                val bytes = doneBytes.get()
                val avg = if (dur > 0) bytes * 1000 / dur else 0L
                val report = Report(dur, bytes, imgCount.get(), vidCount.get(),
                    doneFiles.get(), failFiles.get(),
                    synchronized(failList) { ArrayList(failList) }, avg)
                emit(Event.Finished(report))
            }
        }
    }

    /**
     * Nothing is cancelled: uploads in flight run to completion, and queued workers see running =
     * false and skip their item.
     */
    fun stop() {
        running = false
        emit(Event.Log("正在停止…（当前文件传完后结束）"))
    }

    private suspend fun run(serverUrl: String, preset: List<MediaItem>?, deviceName: String) {
        val uploader = Uploader(serverUrl)

        val all: List<MediaItem>
        if (preset != null) {
            emit(Event.Log("已选定 ${preset.size} 个文件"))
            all = preset
        } else {
            emit(Event.Log("正在扫描手机相册…"))
            all = Scanner.scan(context)
            if (all.isEmpty()) { emit(Event.Log("没有扫到任何照片或视频")); return }
        }
        val allBytes = all.sumOf { it.size }
        val imgs = all.count { !it.isVideo }
        val vids = all.size - imgs
        emit(Event.Log("共 ${all.size} 个文件（图片 $imgs / 视频 $vids · ${fmt(allBytes)}）"))

        // 1) 本地记录去重
        emit(Event.Log("正在比对增量（本地记录）…"))
        // A file counts as done only if relPath, size and mtime all match, so editing a file makes
        // it a candidate again.
        val candidates = all.filter { !db.isDone(it.relPath, it.size, it.mtimeMs) }
        emit(Event.Log("本地待传 ${candidates.size} 个，已跳过 ${all.size - candidates.size} 个"))
        if (candidates.isEmpty()) { emit(Event.Log("全部已备份，没有新文件 ✓")); return }

        // 2) 电脑端整批查重
        emit(Event.Log("正在询问电脑端哪些需要传输…"))
        // If the batch query throws, the whole run ends here with a log line and no upload.
        val need = try { uploader.checkBatch(candidates) } catch (e: Exception) {
            emit(Event.Log("连接电脑端失败：${e.message}")); return
        }
        // Files the server already holds are recorded locally, so later runs skip them without
        // asking the server.
        candidates.filter { !need.contains(it.relPath) }
            .forEach { db.markDone(it.relPath, it.size, it.mtimeMs) }
        val upload = candidates.filter { need.contains(it.relPath) }
        if (upload.isEmpty()) { emit(Event.Log("电脑端已全部拥有，无需传输 ✓")); return }

        val totalUp = upload.sumOf { it.size }
        emit(Event.Log("开始传输 ${upload.size} 个文件（${fmt(totalUp)}），3 线程并发"))

        // 重置进度
        doneBytes.set(0); doneFiles.set(0); failFiles.set(0)
        imgCount.set(0); vidCount.set(0)
        synchronized(failList) { failList.clear() }
        totalFiles.set(upload.size)

        // 3) 3 线程并发上传，共享总字节计数
        val sem = Semaphore(3)
        // One async is created per item, but Semaphore(3) lets only three run uploadItem at a
        // time; coroutineScope waits for all of them.
        coroutineScope {
            upload.map { item ->
                async(Dispatchers.IO) {
                    sem.withPermit {
                        // Checked after the permit is acquired, so items still queued after stop
                        // are neither counted as successes nor as failures.
                        if (!running) return@withPermit
                        uploadItem(uploader, item, totalUp, deviceName)
                    }
                }
            }.awaitAll()
        }
        emit(Event.Log("传输结束：成功 ${doneFiles.get()} 个，失败 ${failFiles.get()} 个"))
    }

    /**
     * An exception uses up one of three attempts, with backoff delays of 1200, 2400 and 3600 ms.
     */
    private suspend fun uploadItem(uploader: Uploader, item: MediaItem, totalUp: Long, deviceName: String) {
        var attempt = 0
        while (attempt < 3 && running) {              // 出错时最多重试 3 次，间隔逐次加长
            try {
                val ok = uploader.upload(context, item, deviceName) { sent ->
                    emitProgress(doneBytes.addAndGet(sent), totalUp)
                }
                if (ok) {
                    db.markDone(item.relPath, item.size, item.mtimeMs)
                    doneFiles.incrementAndGet()
                    if (item.isVideo) vidCount.incrementAndGet() else imgCount.incrementAndGet()
                    emit(Event.Log("✓ ${item.relPath}（${fmt(item.size)}）"))
                    return
                }
            } catch (e: Exception) {
                if (!running) return
                attempt++
                emit(Event.Log("重试 $attempt/3：${item.displayName}（${e.message}）"))
                delay(attempt * 1200L)
            }
        }
        // Only three exceptions mark a file as failed; stopping mid-retry leaves attempt below 3,
        // so that file is not counted as failed.
        if (attempt >= 3) {
            failFiles.incrementAndGet()
            synchronized(failList) { failList.add(item.relPath) }
            emit(Event.Log("✗ 放弃：${item.relPath}"))
        }
    }

    private fun emitProgress(cur: Long, totalBytes: Long) {
        val now = System.currentTimeMillis()
        synchronized(speedWindow) {
            speedWindow.addLast(now to cur)
            // Samples older than 6000 ms are dropped, but at least two are kept so a speed can
            // still be computed.
            while (speedWindow.size > 2 && now - speedWindow.first().first > 6000) {
                speedWindow.removeFirst()
            }
        }
        val sp = speedBps()
        // Example: 52,428,800 bytes left at 5,242,880 B/s gives an ETA of 10 s; an unknown speed
        // gives 0.
        val eta = if (sp > 0 && totalBytes > cur) (totalBytes - cur) / sp else 0L
        emit(Event.Progress(cur, totalBytes, doneFiles.get(), totalFiles.get(), sp, eta))
    }

    /**
     * Uses bytes sent between the oldest and newest sample; for example, 3,145,728 bytes over 2 s
     * gives 1,572,864 B/s.
     */
    private fun speedBps(): Long {
        val snap = synchronized(speedWindow) { speedWindow.toList() }
        if (snap.size < 2) return 0
        val (t0, b0) = snap.first()
        val (t1, b1) = snap.last()
        val dt = (t1 - t0) / 1000.0
        // A span under half a second is treated as unknown and returns 0.
        if (dt < 0.5) return 0
        return ((b1 - b0) / dt).toLong()
    }

    private fun emit(e: Event) = onEvent(e)

    companion object {
        // Uses 1024-based units; for example, 1,572,864 formats as "1.5 MB".
        fun fmt(n: Long): String {
            val kb = 1024.0; val mb = kb * 1024; val gb = mb * 1024
            return when {
                n >= gb -> "%.2f GB".format(n / gb)
                n >= mb -> "%.1f MB".format(n / mb)
                n >= kb -> "%.0f KB".format(n / kb)
                else -> "$n B"
            }
        }
        // Seconds are truncated, and above an hour the seconds are dropped; for example, 3,725,000
        // ms becomes "1 时 2 分".
        fun fmtDuration(ms: Long): String {
            val s = ms / 1000
            return when {
                s < 60 -> "$s 秒"
                s < 3600 -> "${s / 60} 分 ${s % 60} 秒"
                else -> "${s / 3600} 时 ${s % 3600 / 60} 分"
            }
        }
        // A zero or negative ETA means speed is unknown, so a dash is shown.
        fun fmtEta(sec: Long): String = when {
            sec <= 0 -> "—"
            sec < 60 -> "约 ${sec} 秒"
            sec < 3600 -> "约 ${sec / 60} 分 ${sec % 60} 秒"
            else -> "约 ${sec / 3600} 时 ${sec % 3600 / 60} 分"
        }
    }
}
