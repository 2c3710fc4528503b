/*
 * Fills a FusFieldDescriptions.LocalProjects record with counts over the given local entries; as a
 * function object it can be passed wherever a lambda over that record is expected.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.RepoType
import com.jetbrains.toolbox.fus.FusFieldDescriptions

internal class AddLocalProjectsStatus(
    private val localEntries: List<ApplicationManagerModelProjectEntry>,
    private val analytics: JetBrainsAnalyticsImpl
) : (FusFieldDescriptions.LocalProjects) -> Unit {
    override fun invoke(localProjects: FusFieldDescriptions.LocalProjects) {
        localProjects.all = localEntries.size
        // An entry counts once even if several of its VCS entries name a Space provider; a null
        // provider never matches.
        localProjects.space = localEntries.count { localEntry ->
            localEntry.project.vcsInfo.any { vcsInfo ->
                vcsInfo.repoProvider?.type == RepoType.Space
            }
        }
        localProjects.favorites = localEntries.count { it.project.favorite }
        // Hidden counts come from current settings, not the entry list.
        localProjects.hidden = analytics.settingsManager.settings.value.hiddenProjects.size
        // Either non-empty icon URL counts the entry, e.g. a light URL with an empty dark one.
        localProjects.withCustomIcon = localEntries.count {
            it.project.lightIconUrl.isNotEmpty() || it.project.darkIconUrl.isNotEmpty()
        }
    }
}
