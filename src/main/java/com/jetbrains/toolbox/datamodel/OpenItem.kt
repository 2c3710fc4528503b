/*
 * Describes one IDE entry, installed or not, as a serializable item with snake_case JSON names,
 * built from either a local or a remote feed item. Its natural order is meant for sorting such
 * lists.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.LocalFeedItem
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The private detected flag is still serialized as "is_detected" and defaults to false when
 * absent.
 */
@Serializable
data class OpenItem(
    val key: String,
    @SerialName("id")
    val applicationType: String,
    @SerialName("channel_id")
    val channelId: String = "",
    @SerialName("is_installed")
    val installed: Boolean,
    @SerialName("is_detected")
    private val detected: Boolean = false,
    val title: String,
    @SerialName("icon_url")
    val iconUrl: String,
    val build: String
) : Comparable<OpenItem> {

    /**
     * Installed items come first; uninstalled ones sort by title only; among installed ones,
     * undetected precede detected, then title decides. For example, installed undetected "B"
     * precedes installed detected "A".
     */
    override fun compareTo(other: OpenItem): Int
            = if(installed != other.installed) {
                if(installed) -1 else +1
            } else if(!installed) {
                title.compareTo(other.title)
            } else {
                // Both items are installed
                if (detected != other.detected) {
                    if (detected) +1 else -1
                } else {
                    // Both installed with the same detection state
                    title.compareTo(other.title)
                }
            }

    companion object {
        /**
         * The key joins application type and channel id with "--"; an empty custom name falls back
         * to the presentable full name and version.
         */
        fun fromFeedItem(baseItem: LocalFeedItem, customName: String): OpenItem = OpenItem(
            key = "${baseItem.feedItem.applicationType}--${baseItem.channel.channelId}",
            applicationType = baseItem.applicationType,
            channelId = baseItem.channelId,
            installed = true,
            detected = baseItem.isDetected,
            title = customName.ifEmpty { baseItem.feedItem.presentableFullNameAndVersion },
            iconUrl = baseItem.feedItem.iconUrl,
            build = baseItem.build,
        )

        /**
         * Remote items are built as not installed and not detected, with an empty channel id; the
         * key uses the feed item's hashCode instead of a channel.
         */
        fun fromFeedItem(baseItem: RemoteFeedItem, customName: String = "") = OpenItem(
            key = "${baseItem.applicationType}--${baseItem.hashCode()}",
            applicationType = baseItem.applicationType,
            installed = false,
            title = customName.ifEmpty { baseItem.presentableFullNameAndVersion },
            iconUrl = baseItem.iconUrl,
            build = baseItem.build,
        )
    }
}
