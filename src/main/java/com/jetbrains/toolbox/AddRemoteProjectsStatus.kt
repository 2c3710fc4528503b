/*
 * Fills a FusFieldDescriptions.Projects record with counts over the given remote entries, usable
 * as a lambda over that record.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.ProjectType
import com.jetbrains.toolbox.fus.FusFieldDescriptions

internal class AddRemoteProjectsStatus(private val remoteEntries: List<ApplicationManagerModelProjectEntry>) :
    (FusFieldDescriptions.Projects) -> Unit {
    override fun invoke(projects: FusFieldDescriptions.Projects) {
        projects.all = remoteEntries.size
        // Judged by project type here, not by VCS providers as in the local count.
        projects.space = remoteEntries.count { it.project.type == ProjectType.Space }
    }
}
