/*
 * Builds fixed in-app notification descriptions, each made by a companion factory because the
 * constructor is private. Each factory passes a header, body, optional action and dismiss labels,
 * an optional notification type and a duration, with most text localized through i18n.tr or
 * i18n.tra. The constructor keeps neither header nor body as a property. It folds header and body
 * into legacyMessage and the two labels into legacyActionLabel, using Strings(...).join().
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusEnums.NotificationType
import com.jetbrains.toolbox.i18n.i18n

class SnackbarInfo private constructor(header: String, body: String, actionLabel: String? = null, dismissLabel: String? = null,
                                       val notificationType: NotificationType? = null,
                                       val duration: InAppNotificationDuration = InAppNotificationDuration.Indefinite) {
    /**
     * The !! throws a NullPointerException if join yields null for the header and body pair, so
     * every factory must give values that join accepts.
     */
    val legacyMessage = Strings(header, body).join()!!
    /**
     * Stays nullable, as in inAppNotification, which passes neither label.
     */
    val legacyActionLabel = Strings(actionLabel, dismissLabel).join()

    companion object {
        // Uses an empty header, no labels and no notification type, and is the only factory using
        // the Short duration without any label.
        fun inAppNotification(message: String): SnackbarInfo =
            SnackbarInfo(
                "",
                message,
                duration = InAppNotificationDuration.Short
            )

        // Keeps the default Indefinite duration, so the prompt stays until the user picks one of
        // its two labels.
        fun closeIDEs(): SnackbarInfo =
            SnackbarInfo(
                i18n.tr("Proceed with Changing Install Location"),
                i18n.tr("You need to close the open IDEs before you can change the installation location."),
                i18n.tr("I've closed IDEs and want to proceed"),
                i18n.tr("Cancel"),
                NotificationType.CLOSE_IDES_PROMPT
            )

        // The proxy URL fills {0} and the literal app name fills {1} of the body template.
        fun editProxySettings(proxyUrl: String) = SnackbarInfo(
            i18n.tr("Edit Proxy Settings"),
            i18n.tr(
                "The proxy server {0} requires authentication. Enter your credentials to allow {1} to connect through it.",
                proxyUrl,
                "Toolbox App"
            ),
            i18n.tr("Disable proxy"),
            i18n.tr("Change settings…"),
            NotificationType.EDIT_PROXY_SETTINGS_PROMPT
        )

        // Issues are joined with line breaks into {2}, so ["a", "b"] becomes "a\nb" under the
        // first line. Only the action label is given, so the dismiss label is null.
        fun incompatibleUpdate(version: String, compatibilityIssues: List<String>): SnackbarInfo =
            SnackbarInfo(
                i18n.tr("Update Error"),
                i18n.tr(
                    "{0} {1} is available, but incompatible:\n{2}",
                    "Toolbox App",
                    version,
                    compatibilityIssues.joinToString("\n")
                ),
                i18n.tr("OK"),
                notificationType = NotificationType.COMPATIBILITY_ISSUES_NOTIFICATION
            )

        // Has no notification type and a Short duration, with just an acknowledging label.
        fun toolLogsNotFound(toolName: String) = SnackbarInfo(
            i18n.tr("Log Files Not Found"),
            i18n.tr("Failed to locate the log files for {0}", toolName),
            i18n.tr("OK"),
            duration = InAppNotificationDuration.Short
        )

        fun uninstallFeedback(toolName: String) =
            SnackbarInfo(
                i18n.tr("{0} Is Uninstalling", toolName),
                i18n.tr("Help us to improve our product by providing feedback about your experience."),
                i18n.tr("Provide feedback…"),
                i18n.tr("No, thanks"),
                notificationType = NotificationType.UNINSTALL_FEEDBACK_PROMPT,
                duration = InAppNotificationDuration.Long
            )

        // The subject, issuer, expiry and SHA256 fingerprint fill {0} to {3} in that order, each
        // on its own line after the warning sentence.
        fun untrustedCertificate(certInfo: CertificateTrustRequest): SnackbarInfo = SnackbarInfo(
            i18n.tr("Untrusted Certificate"),
            i18n.tr(
                "This certificate is not trusted. If you understand the risks, click Accept to trust and import this certificate."
                        + "\nIssued to: {0}"
                        + "\nIssued by: {1}"
                        + "\nValid until: {2}"
                        + "\nSHA256 Fingerprint: {3}",
                certInfo.subject,
                certInfo.issuer,
                certInfo.validTo,
                certInfo.sha256fingerprint
            ),
            i18n.tr("Accept"),
            i18n.tr("Reject"),
            notificationType = NotificationType.UNTRUSTED_CERTIFICATE_PROMPT
        )

        // The error text goes into the body as given, without passing through i18n.
        fun updateError(error: String): SnackbarInfo = SnackbarInfo(
            i18n.tr("Update Error"),
            error,
            i18n.tr("Try again"),
            i18n.tr("Cancel"),
            notificationType = NotificationType.PROGRESS_ERROR_PROMPT,
            duration = InAppNotificationDuration.Long
        )

        fun dataloreMoved(): SnackbarInfo = SnackbarInfo(
            i18n.tr("Datalore Moved to Services"),
            i18n.tr("Datalore is no longer among the tools: open it from the Services tab."),
            i18n.tr("Show Services"),
            i18n.tr("OK"),
            duration = InAppNotificationDuration.Long
        )

        // Has no notification type and keeps the default Indefinite duration.
        fun statisticsWasSent(): SnackbarInfo = SnackbarInfo(
            i18n.tr("Statistics"),
            i18n.tr("Statistics successfully submitted"),
            i18n.tr("OK")
        )

        // i18n.tra fills named {{...}} placeholders from the key-to-value pairs. The body is the
        // same as in the NoUpdate variant, and only this variant offers an update action beside
        // Cancel.
        fun enterpriseMinimumSupportedVersion(organization: String, version: String): SnackbarInfo = SnackbarInfo(
            i18n.tr("Update required"),
            i18n.tra(
                "{{appName}} is managed by {{organization}}. The minimum supported version on server is {{version}}.",
                "appName" to "Toolbox App",
                "organization" to organization,
                "version" to version
            ),
            i18n.tra("Update {{appName}}", "appName" to "Toolbox App"),
            i18n.tr("Cancel"),
            duration = InAppNotificationDuration.Indefinite
        )

        // Carries only an OK label, so the user can acknowledge but not start an update.
        fun enterpriseMinimumSupportedVersionNoUpdate(organization: String, version: String): SnackbarInfo = SnackbarInfo(
            i18n.tr("Update required"),
            i18n.tra(
                "{{appName}} is managed by {{organization}}. The minimum supported version on server is {{version}}.",
                "appName" to "Toolbox App",
                "organization" to organization,
                "version" to version
            ),
            i18n.tr("OK"),
            duration = InAppNotificationDuration.Indefinite
        )

        // Uses untranslated literals. When textOnly is true, the header is empty and no labels are
        // given.
        fun test(textOnly: Boolean): SnackbarInfo =
            if (textOnly)
                SnackbarInfo("", "Text")
            else
                SnackbarInfo("Title", "Text", "OK", "Cancel")
    }
}
