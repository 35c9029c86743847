/*
 * Tracks which files have been backed up in one SQLite table keyed by path, so a file counts as
 * done only while its stored size and modification time still match.
 */
package com.telnelix.lanbackup

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class BackupDb(context: Context) : SQLiteOpenHelper(context, "backup.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE done(path TEXT PRIMARY KEY, size INTEGER, mtime INTEGER, at INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * All three values must match, so a file whose size or mtime changed after markDone is
     * reported as not done.
     */
    fun isDone(path: String, size: Long, mtime: Long): Boolean =
        readableDatabase.rawQuery(
            "SELECT 1 FROM done WHERE path=? AND size=? AND mtime=? LIMIT 1",
            arrayOf(path, size.toString(), mtime.toString()),
        ).use { it.moveToFirst() }

    fun markDone(path: String, size: Long, mtime: Long) {
        // Rows are keyed on path, so marking the same path again replaces the old row; at is the
        // wall-clock time in milliseconds.
        writableDatabase.execSQL(
            "INSERT OR REPLACE INTO done(path,size,mtime,at) VALUES(?,?,?,?)",
            arrayOf(path, size, mtime, System.currentTimeMillis()),
        )
    }

    fun doneCount(): Int =
        readableDatabase.rawQuery("SELECT COUNT(*) FROM done", null).use {
            if (it.moveToFirst()) it.getInt(0) else 0
        }
}
