/*
 * Yields the repository provider's domain, or null when the info or its provider is absent.
 */
package compose.components

import com.jetbrains.toolbox.datamodel.VcsInfo

internal object VcsSpaceDomainName : (VcsInfo?) -> String? {
    override fun invoke(info: VcsInfo?): String? {
        return info?.repoProvider?.domain
    }
}
