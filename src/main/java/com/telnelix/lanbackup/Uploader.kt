package com.telnelix.lanbackup

import android.content.Context
import android.net.Uri
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/** 与电脑端通信：ping、整批查重、上传。协议为 HTTP（默认端口 9420）。 */
class Uploader(private val baseUrl: String) {

    /** 电脑端状态 {"fileCount","totalSize"}；连不上或出错时返回 null。 */
    fun ping(): JSONObject? = try {
        JSONObject(request("/ping"))
    } catch (e: Exception) { null }

    /** 把候选文件整批发给电脑端，返回它还需要的 relPath；问不到时抛异常。 */
    fun checkBatch(items: List<MediaItem>): Set<String> {
        val arr = JSONArray()
        for (it in items) arr.put(JSONObject().put("path", it.relPath).put("size", it.size).put("mtime", it.mtimeMs))
        val body = arr.toString().toByteArray(Charsets.UTF_8)
        val need = JSONObject(request("/check") { it.outputStream.use { o -> o.write(body) } }).getJSONArray("need")
        return (0 until need.length()).map { need.getString(it) }.toSet()
    }

    /** 流式上传一个文件，每写出一块就回调其字节数；电脑端存好后返回 true，任何失败都抛异常。 */
    fun upload(context: Context, item: MediaItem, deviceName: String, onSent: (Long) -> Unit): Boolean {
        val query = listOf("path" to item.relPath, "size" to item.size, "mtime" to item.mtimeMs, "device" to deviceName)
            .joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v.toString(), "UTF-8") }
        request("/upload?$query") { c ->
            c.setFixedLengthStreamingMode(item.size)
            val input = context.contentResolver.openInputStream(Uri.parse(item.uri))
                ?: throw IOException("无法读取 ${item.uri}")
            input.use { c.outputStream.use { out ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    onSent(n.toLong())
                }
            } }
        }
        return true
    }

    /** 有 send 内容时为 POST；非 2xx 抛异常。 */
    private fun request(path: String, send: ((HttpURLConnection) -> Unit)? = null): String {
        val c = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 3000
            c.readTimeout = 30000
            if (send != null) { c.requestMethod = "POST"; c.doOutput = true; send(c) }
            if (c.responseCode !in 200..299) throw IOException("HTTP ${c.responseCode}")
            return c.inputStream.bufferedReader().use { it.readText() }
        } finally {
            c.disconnect()
        }
    }
}
