package com.jetbrains.toolbox.datamodel

import java.io.File

/**
 * Contains the information about a directory containing previous IDE files.
 */
data class LeftoverIDEDirectoryInfo(
    val directory: File,
    val directoryInfo: DirectoryInfo?,
    val application: Companion.Application,
) {
    /**
     * The nested Application also serves as the directory's application field.
     */
    companion object {
        /**
         * Contains the information of a previously installed IDE.
         *
         * Provides easy way to compare the item with [RemoteFeedItem].
         */
        data class Application(
            val applicationType: String,
            val version: String,
            val displayName: String,
        ) {
            /**
             * Returns the display name followed by the version.
             */
            val fullName: String
                get() = "$displayName $version"


            companion object {
                /**
                 * Orders by applicationType, then by version as plain strings, so "10" sorts
                 * before "9".
                 */
                val COMPARATOR = compareBy(Application::applicationType)
                    .thenComparing(compareBy(Application::version))

                /**
                 * Converts [RemoteFeedItem] to [Application].
                 */
                fun RemoteFeedItem.toApplication(): Application {
                    // Only the major version name is kept, so builds sharing a major version map
                    // to equal Applications.
                    return Application(
                        applicationType = applicationType,
                        version = majorVersion.name,
                        displayName = presentableFullName,
                    )
                }
            }
        }
    }
}
