/*
 * Converts feed data into localized UI models: each text field is passed to i18n.lookup together
 * with its translated counterpart, while numbers and types are copied unchanged. The data class
 * holds one tool's snapshot, with feedItem and name as read-only aliases of rootItem and
 * presentableFullName.
 */
@file:UseSerializers(FreshnessPeriod.Companion.FreshnessDateSerializer::class)

package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.i18n.i18n
import kotlinx.serialization.UseSerializers

fun ApplicationQuality.toModel(): ApplicationManagerModelApplicationQuality {
    return ApplicationManagerModelApplicationQuality(
        i18n.lookup(this.description, this.descriptionTranslated),
        i18n.lookup(this.name, this.nameTranslated),
        this.order
    )
}

fun ProductOverview.toModel(): ApplicationManagerModelProductOverview {
    return ApplicationManagerModelProductOverview(
        i18n.lookup(this.htmlDescription, this.htmlDescriptionTranslated),
        this.additionalLinks.map {
            ApplicationManagerModelAdditionalLink(
                it.type,
                i18n.lookup(it.name, it.nameTranslated),
                i18n.lookup(it.link, it.linkTranslated),
            )
        }
    )
}

/**
 * The UI model of a tool offered in the feed. [rootItem] is the single best item of the tool;
 * [openButtonAction] is what its open button acts on.
 */
data class ApplicationManagerModelRemoteEntryModel(
    val rootItem: ApplicationManagerModelRemoteFeedItem,
    val updateAvailable: Boolean,
    val presentableFullName: String,
    val allRemoteItems: List<RemoteFeedItem>,
    val installedBuilds: List<String>,
    val openButtonAction: ToolOpenItem,
) {
    val feedItem: ApplicationManagerModelRemoteFeedItem get() = rootItem
    val name: String get() = presentableFullName
}
