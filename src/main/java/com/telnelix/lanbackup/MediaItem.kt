/*
 * Holds one scanned media file; folder cuts relPath at its last slash, so DCIM/a.jpg gives DCIM
 * and a.jpg gives an empty string.
 */
package com.telnelix.lanbackup

data class MediaItem(
    val uri: String,        // content://media/external/.../id，用于读取
    val relPath: String,    // 相对存储根目录的路径，用于备份树
    val displayName: String,
    val size: Long,
    val mtimeMs: Long,
    val isVideo: Boolean,
) {
    val folder: String get() = relPath.substringBeforeLast('/', "")
}
