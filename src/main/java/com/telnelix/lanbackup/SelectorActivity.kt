/*
 * Shows the media found by Scanner as checkable rows grouped by folder, lets the user narrow them
 * to images or videos, and hands the checked items back to the caller. Scanning runs on the IO
 * dispatcher, and the list is built on the main thread once results arrive. The boxes map ties
 * each visible MediaItem to its CheckBox and is the single source for the count, the select-all
 * toggle and the final selection. Confirm writes the checked items to SelectionHolder before
 * returning RESULT_OK.
 */
package com.telnelix.lanbackup

import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SelectorActivity : AppCompatActivity() {

    private lateinit var listContainer: LinearLayout
    private lateinit var tvSelCount: TextView
    private lateinit var tvSelHint: TextView
    private lateinit var btnAll: Button
    private lateinit var btnImage: Button
    private lateinit var btnVideo: Button

    private var allItems: List<MediaItem> = emptyList()
    /**
     * Linked so that confirm returns items in the order their rows were added; it is cleared and
     * refilled on every buildList call.
     */
    private val boxes = LinkedHashMap<MediaItem, CheckBox>()
    /**
     * Only "image" and "video" narrow the list; any other value shows every item.
     */
    private var filter = "all" // all, image, video

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_selector)

        listContainer = findViewById(R.id.listContainer)
        tvSelCount = findViewById(R.id.tvSelCount)
        tvSelHint = findViewById(R.id.tvSelHint)
        btnAll = findViewById(R.id.btnAll)
        btnImage = findViewById(R.id.btnImage)
        btnVideo = findViewById(R.id.btnVideo)

        btnAll.setOnClickListener { setFilter("all") }
        btnImage.setOnClickListener { setFilter("image") }
        btnVideo.setOnClickListener { setFilter("video") }
        tvSelHint.setOnClickListener { toggleAll() }

        findViewById<Button>(R.id.btnCancel).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnConfirm).setOnClickListener { confirm() }

        lifecycleScope.launch(Dispatchers.IO) {
            val items = Scanner.scan(this@SelectorActivity)
            // With no items, buildList never runs, so boxes stays empty and confirming yields an
            // empty selection.
            if (items.isEmpty()) {
                launch(Dispatchers.Main) {
                    tvSelCount.text = "没有可备份的媒体文件"
                }
                return@launch
            }
            allItems = items
            launch(Dispatchers.Main) { buildList() }
        }
    }

    /**
     * Rebuilding recreates every CheckBox unchecked, so switching the filter drops earlier checks.
     */
    private fun setFilter(f: String) {
        filter = f
        btnAll.setBackgroundResource(if (f == "all") R.drawable.bg_filter_on else R.drawable.bg_filter_off)
        btnImage.setBackgroundResource(if (f == "image") R.drawable.bg_filter_on else R.drawable.bg_filter_off)
        btnVideo.setBackgroundResource(if (f == "video") R.drawable.bg_filter_on else R.drawable.bg_filter_off)
        buildList()
    }

    private fun currentList(): List<MediaItem> = when (filter) {
        "image" -> allItems.filter { !it.isVideo }
        "video" -> allItems.filter { it.isVideo }
        else -> allItems
    }

    private fun buildList() {
        listContainer.removeAllViews()
        boxes.clear()
        val items = currentList()
        // groupBy keeps the first-seen order of folders and of the items inside each folder.
        val groups = items.groupBy { it.folder }
        val inflater = LayoutInflater.from(this)

        for ((folder, groupItems) in groups) {
            // 文件夹分组标题
            val title = TextView(this).apply {
                text = "$folder  （${groupItems.size}）"
                textSize = 13f
                setTextColor(resources.getColor(R.color.primary, null))
                setPadding(6, 12, 0, 4)
            }
            listContainer.addView(title)

            for (item in groupItems) {
                val row = inflater.inflate(R.layout.item_select, listContainer, false)
                val cb = row.findViewById<CheckBox>(R.id.cb)
                val tvName = row.findViewById<TextView>(R.id.tvName)
                val tvSize = row.findViewById<TextView>(R.id.tvSize)

                tvName.text = item.displayName + if (item.isVideo) "  🎬" else ""
                tvSize.text = BackupEngine.fmt(item.size)
                // Each check change recomputes the full count, so toggling n boxes in toggleAll
                // triggers n recounts.
                cb.setOnCheckedChangeListener { _, _ -> updateCount() }
                row.setOnClickListener { cb.toggle() }

                boxes[item] = cb
                listContainer.addView(row)
            }
        }

        updateCount()
    }

    private fun toggleAll() {
        // If every box is checked, all are cleared; otherwise all are checked. With 3 of 5
        // checked, all five become checked. On an empty map all() is true, so nothing changes.
        val allChecked = boxes.values.all { it.isChecked }
        boxes.values.forEach { it.isChecked = !allChecked }
        updateCount()
    }

    private fun updateCount() {
        val sel = boxes.values.count { it.isChecked }
        tvSelCount.text = "已选 $sel 个 / 共 ${boxes.size} 个"
        // An empty boxes map also gets the 取消全选 label, because all() is true on empty.
        tvSelHint.text = if (boxes.values.all { it.isChecked }) "取消全选" else "全选"
    }

    private fun confirm() {
        // Only items whose rows exist under the current filter can be returned.
        SelectionHolder.items = boxes.filter { it.value.isChecked }.keys.toList()
        setResult(RESULT_OK)
        finish()
    }
}
