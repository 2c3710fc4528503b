/*
 * Lists the possible outcomes of checking a shell scripts location. Each outcome pairs a short
 * localized message with a longer one that names the shell scripts location explicitly, so the
 * caller can choose between them for display.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.LocalizableString
import com.jetbrains.toolbox.i18n.i18n

enum class ShellScriptsPathValidationResults(
    val message: LocalizableString,
    val verboseMessage: LocalizableString
) {
    /**
     * Valid carries empty messages, so nothing needs to be shown when the path passes.
     */
    Valid(message = LocalizableString.Empty, verboseMessage = LocalizableString.Empty),
    NotExists(
        message = i18n.trl("The specified directory does not exist"),
        verboseMessage = i18n.trl("The specified shell scripts location does not exist"),
    ),
    NotDirectory(
        i18n.trl("The specified path is not a directory"),
        i18n.trl("The specified shell scripts location is not a directory")
    ),
    NotWritable(
        i18n.trl("The specified directory is not writable"),
        i18n.trl("The specified shell scripts location is not writable")
    ),
    /**
     * Reported when the directory cannot be found among the system PATH entries.
     */
    NotInPath(
        message = i18n.trl("Cannot find the specified directory in the system PATH"),
        verboseMessage = i18n.trl("Cannot find the specified shell scripts location in the system PATH")
    )
}
