package com.jetbrains.toolbox.datamodel

/** What the open button of a tool entry acts on. */
sealed class ToolOpenItem {
    data class FeedItem(val item: RemoteFeedItem) : ToolOpenItem()

    companion object {
        /**
         * Same as constructing FeedItem directly.
         */
        fun fromFeedItem(item: RemoteFeedItem) = FeedItem(item)
    }
}
