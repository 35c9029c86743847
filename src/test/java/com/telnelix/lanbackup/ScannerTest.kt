package com.telnelix.lanbackup

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScannerTest {
    /** A media library whose rows the test sets: (_data, _size, date_modified) for images and for videos. */
    class Rows : ContentProvider() {
        override fun query(uri: Uri, p: Array<String>, s: String?, a: Array<String>?, o: String?) = MatrixCursor(p).apply {
            for ((i, r) in (if (uri.pathSegments.contains("video")) videos else images).withIndex())
                addRow(p.map { when (it) { "_id" -> i; "_display_name" -> null; "_data" -> r.first; "_size" -> r.second; else -> r.third } })
        }
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    companion object {
        var images = listOf<Triple<String, Long, Long>>()
        var videos = listOf<Triple<String, Long, Long>>()
    }

    @Test
    fun relativePathsUnderTheStorageRootAndTheDuplicateRule() {
        images = listOf(Triple("/storage/emulated/0/DCIM/a.jpg", 10L, 1L), Triple("/sdcard/b.jpg", 10L, 2L),
            Triple("/storage/emulated/0/DCIM/empty.jpg", 0L, 3L), Triple("/mnt/x/storage/emulated/0/Pictures/c.png", 5L, 4L))
        videos = listOf(Triple("/storage/emulated/0/DCIM/a.jpg", 10L, 9L), Triple("/storage/emulated/0/DCIM/a.jpg", 11L, 5L),
            Triple("/storage/emulated/0/../x.mp4", 1L, 6L))
        Robolectric.setupContentProvider(Rows::class.java, "media")
        val items = Scanner.scan(RuntimeEnvironment.getApplication())
        assertEquals(listOf("DCIM/a.jpg#11#true#a.jpg", "Pictures/c.png#5#false#c.png", "DCIM/a.jpg#10#false#a.jpg"),
            items.map { "${it.relPath}#${it.size}#${it.isVideo}#${it.displayName}" })
        assertEquals(listOf(5000L, 4000L, 1000L), items.map { it.mtimeMs })
    }
}
