/*
 * Copies the fields the UI shows out of a RemoteFeedItem into one plain value built by
 * fromFeedItem.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.i18n.i18n

/** The part of a [RemoteFeedItem] the UI shows, with translatable texts resolved for the current language. */
data class ApplicationManagerModelRemoteFeedItem(
    val applicationType: String,
    val name: String,
    val version: String,
    val build: String,
    val nameAndVersion: String,
    val iconUrl: String,
    val homeUrl: String,
    val whatsNew: WhatsNew?,
    val productOverview: ApplicationManagerModelProductOverview?,
) {
    companion object {
        /**
         * homeUrl goes through i18n.lookup with the item's translated URLs, nameAndVersion takes
         * the presentable full name, and a missing product overview stays null.
         */
        fun fromFeedItem(item: RemoteFeedItem) = ApplicationManagerModelRemoteFeedItem(
            item.applicationType,
            item.name,
            item.version,
            item.build,
            item.presentableFullNameAndVersion,
            item.iconUrl,
            i18n.lookup(item.homeUrl, item.homeUrlTranslated),
            item.whatsNew,
            item.productOverview?.toModel(),
        )
    }
}
