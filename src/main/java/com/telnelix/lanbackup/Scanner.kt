/*
 * Builds the list of files to back up by querying MediaStore for images and, optionally, videos.
 * Each row becomes a MediaItem whose relPath is taken from the absolute DATA path below the
 * primary storage root, and rows without a usable path or with zero size are dropped. Duplicates
 * by relative path and size are removed, keeping the first seen, so an image wins over a video
 * with the same key. The result is then sorted newest first.
 */
package com.telnelix.lanbackup

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore

object Scanner {
    /** 扫描媒体库里的图片（可选视频），去重后按修改时间倒序返回。 */
    fun scan(context: Context, includeVideo: Boolean = true): List<MediaItem> {
        val out = ArrayList<MediaItem>()
        scanCollection(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, out, false)
        if (includeVideo) scanCollection(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, out, true)
        // 按相对路径和大小去重
        val seen = HashSet<String>()
        return out.filter { seen.add(it.relPath + "#" + it.size) }
            .sortedByDescending { it.mtimeMs }
    }

    private fun scanCollection(context: Context, collection: Uri, out: MutableList<MediaItem>, isVideo: Boolean) {
        val proj = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.DATA,          // 绝对路径，用于取相对路径
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_MODIFIED, // 秒
        )
        // _DATA 用于还原相对路径；取不到则跳过该条。
        val cursor = try {
            // A failing query or a null cursor leaves out unchanged.
            context.contentResolver.query(collection, proj, null, null, null)
        } catch (e: Exception) { null } ?: return

        try {
            // Any exception while reading stops this collection, but items already added stay in
            // out.
            cursor.use { c ->
                val idI = c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                val nameI = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
                val dataI = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)
                val sizeI = c.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
                val mtimeI = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)

                while (c.moveToNext()) {
                    val data = c.getString(dataI) ?: continue
                    val size = c.getLong(sizeI)
                    if (size <= 0) continue
                    val rel = relPathFromData(data) ?: continue
                    val id = c.getLong(idI)
                    val mtimeSec = c.getLong(mtimeI)
                    val name = c.getString(nameI) ?: rel.substringAfterLast('/')
                    val uri = ContentUris.withAppendedId(collection, id).toString()
                    // DATE_MODIFIED is in seconds, so it is scaled by 1000 to match mtimeMs.
                    out.add(MediaItem(uri, rel, name, size, mtimeSec * 1000, isVideo))
                }
            }
        } catch (e: Exception) {
        }
    }

    /** 从绝对路径取出 /storage/emulated/0/ 之后的相对路径。不在其下时返回 null。 */
    private fun relPathFromData(data: String): String? {
        val marker = "/storage/emulated/0/"
        val idx = data.indexOf(marker)
        if (idx < 0) return null
        // For example, /storage/emulated/0/DCIM/Camera/a.jpg yields DCIM/Camera/a.jpg.
        var rel = data.substring(idx + marker.length)
        if (rel.isEmpty()) {
            // 按标记截取为空且以 /storage/ 开头时，去掉 /storage/ 及其后的第一级目录名
            if (data.startsWith("/storage/") && idx == 0) {
                val after = data.removePrefix("/storage/")
                val slash = after.indexOf('/')
                if (slash > 0) rel = after.substring(slash + 1)
            }
        }
        // An empty result or any path containing .. yields null, which makes scanCollection skip
        // the row.
        if (rel.isEmpty() || rel.contains("..")) return null
        return rel.replace('\\', '/')
    }
}
