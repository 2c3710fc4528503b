package com.jetbrains.toolbox.datamodel

open class VcsInfo(private val remoteUrl: String, val repoProvider: RepoProvider? = null) {
    /**
     * A `VcsInfo` object with empty remote URL and a null repo provider.
     * This object represents repositories with no VCS.
     */
    companion object {
        val NO_VCS = VcsInfo("")
    }

    /**
     * Checks if two `VcsInfo` objects are similar in terms of their remote URL's host, port, path and protocol.
     * If any of these properties are different, returns false. Otherwise, returns true.
     *
     * @param right The `VcsInfo` object to compare with this.
     * @return True if the two objects are found to be similar, false otherwise.
     */
    fun isSimilar(right: VcsInfo): Boolean {
        val thisParsed = UrlParser(this.remoteUrl)
        val rightParsed = UrlParser(right.remoteUrl)

        if (thisParsed.host == rightParsed.host && thisParsed.port == rightParsed.port) {
            // Check if both URLs refer to the same repository.
            var thisPath = thisParsed.path ?: ""
            // A trailing slash is added so "/org/repo" and "/org/repo/" compare equal; a null path
            // becomes "/".
            if (!thisPath.endsWith("/")) thisPath = "$thisPath/"
            var rightPath = rightParsed.path ?: ""
            if (!rightPath.endsWith("/")) rightPath = "$rightPath/"

            if (thisParsed.host == "github.com") {
                // Ignore a trailing ".git" and accept any of http, https, ssh or an empty protocol.
                if (thisPath.endsWith(".git/")) thisPath = thisPath.substring(0, thisPath.length - 5) + "/"
                if (rightPath.endsWith(".git/")) rightPath = rightPath.substring(0, rightPath.length - 5) + "/"

                if (thisPath != rightPath) return false

                if (thisParsed.protocol != rightParsed.protocol) {
                    val possibleProtocols = setOf("http", "https", "ssh", "")
                    // Differing protocols still match when both are in this set, so ssh and https
                    // match.
                    if (!possibleProtocols.contains(thisParsed.protocol) || !possibleProtocols.contains(rightParsed.protocol)) return false
                }
            } else {
                // Check if the protocols match, treating an empty protocol as matching http or https.
                if (thisPath != rightPath) return false
                // Outside github.com only an empty protocol against http or https is tolerated;
                // ssh against https fails.
                if (thisParsed.protocol != rightParsed.protocol &&
                    !(thisParsed.protocol == "" && (rightParsed.protocol == "http" || rightParsed.protocol == "https")) &&
                    !((thisParsed.protocol == "http" || thisParsed.protocol == "https") && rightParsed.protocol == "")
                ) return false
            }

            return true
        }

        return false
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Exact class check: a subclass instance never equals a plain VcsInfo, even with the same
        // fields.
        if (javaClass != other?.javaClass) return false

        other as VcsInfo

        if (remoteUrl != other.remoteUrl) return false
        if (repoProvider != other.repoProvider) return false

        return true
    }

    override fun hashCode(): Int {
        var result = remoteUrl.hashCode()
        result = 31 * result + (repoProvider?.hashCode() ?: 0)
        return result
    }

    /**
     * The path part of the remote URL, "" without one.
     */
    val repoPath: String
        get() = UrlParser(remoteUrl).path.orEmpty()

    /**
     * equals and hashCode use the stored URL, not this getter.
     */
    open suspend fun getRemoteUrl(): String = remoteUrl
}
