/*
 * Turns project clone URLs into VcsInfo entries. It first matches them to known Space projects by
 * full path. Only when none match does it fall back to deriving a Space domain from each URL's git
 * host and keeping connected domains.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RepoProvider
import com.jetbrains.toolbox.datamodel.RepoType
import com.jetbrains.toolbox.datamodel.SpaceService
import com.jetbrains.toolbox.datamodel.SpaceServiceInstance
import com.jetbrains.toolbox.datamodel.VcsInfo

class SpaceVcsInfoProvider(private val spaceService: SpaceService, private val hostResolver: HostResolver) {
    /**
     * The provider comes from the first vcsInfo entry of the matched project and is null when that
     * list is empty.
     */
    fun provideInfosIfExist(spaceProjects: List<Project>, projectVcsUrls: List<String>): List<VcsInfo> {
        val urlToSpaceProject = spaceProjects.associateBy { it.fullPath }
        val infos = projectVcsUrls.mapNotNull { cloneUrl -> urlToSpaceProject[cloneUrl]?.let {
            val provider = it.vcsInfo.firstOrNull()?.repoProvider
            VcsInfo(cloneUrl, provider)
        } }
        // Host resolution runs only when no URL matched a project at all. A single match
        // suppresses it for every other URL.
        return infos.ifEmpty { projectVcsUrls.mapNotNull { resolveByHost(it) } }
    }

    private fun resolveByHost(cloneUrl: String): VcsInfo? =
        getDomain(cloneUrl)?.let { VcsInfo(cloneUrl, RepoProvider(RepoType.Space, it)) }

    private fun getDomain(cloneUrl: String): String? {
        val host = hostResolver.getGitHost(cloneUrl) ?: return null
        if (host == "git.jetbrains.space") {
            // special case for default Space git host not conforming standard convention prefixing SaaSified space domain with "git."
            val organization = cloneUrl.substringAfter(host).split("/").first { it.isNotEmpty() }
            return "$organization.jetbrains.space"
        }
        // "git.example.com" gives "example.com". A host without "git." is kept whole.
        val domain = host.substringAfter("git.")
        val connectedDomains = spaceService.serviceInstances.value.map(SpaceServiceInstance::domain)
        // Returns null unless the domain belongs to a currently connected Space instance.
        return domain.takeIf { it in connectedDomains }
    }
}
