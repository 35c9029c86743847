package com.telnelix.lanbackup

/** 在页面之间通过内存传递选中的项。 */
object SelectionHolder { var items: List<MediaItem>? = null }
