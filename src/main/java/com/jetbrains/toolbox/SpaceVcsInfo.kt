/*
 * Wraps a Space repository whose remote URL is looked up on request through the project source,
 * rather than stored in the base VcsInfo.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.datamodel.RepoProvider
import com.jetbrains.toolbox.datamodel.VcsInfo

internal class SpaceVcsInfo(private val account: SpaceAccount, private val repoUrl: String, provider: RepoProvider,
                   private val source: SpaceProjectSource) : VcsInfo("", provider) {
    /**
     * Returns an empty string when the source finds no SSH clone URL.
     */
    override suspend fun getRemoteUrl(): String = source.getSshCloneUrl(account, repoUrl) ?: ""
}
