/*
 * Declares one CompositionLocal per window service, so screens can read managers without passing
 * them down. Every local except LocalI18n is static, and its default calls missing(). Reading one
 * where no provider has set it therefore fails at once with an IllegalStateException naming the
 * service. LocalI18n is a dynamic local with i18nFallback as its default, so providing a new
 * Localizer recomposes only the composables that read it.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import com.jetbrains.toolbox.ApplicationDiskUsage
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.EndUserAgreementManager
import com.jetbrains.toolbox.ExternalResourceLoader
import com.jetbrains.toolbox.FeedjetManager
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.OsShellScriptsManager
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.ThemeManager
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManager
import com.jetbrains.toolbox.i18n.Localizer
import com.jetbrains.toolbox.i18n.i18nFallback
import com.jetbrains.toolbox.manager.OnboardingManager
import com.jetbrains.toolbox.manager.ProjectsManager
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.StorageManager
import compose.ApplicationWindow

// The window's services for the screens; ToolboxWindowContentProviders provides them.

private fun missing(name: String): Nothing = error("$name is not provided to this composition")

/**
 * ToolboxWindowContentLayout reads this to find the ComposeWindow it may add a drag strip to.
 */
val LocalApplicationWindow = staticCompositionLocalOf<ApplicationWindow> { missing("ApplicationWindow") }
/**
 * The fallback means text can still be resolved where no Localizer has been provided.
 */
val LocalI18n = compositionLocalOf<Localizer> { i18nFallback }
/**
 * As a static local, a newly provided value recomposes the whole subtree under the provider rather
 * than only the readers of this local.
 */
val LocalSettingsManager = staticCompositionLocalOf<SettingsManager> { missing("SettingsManager") }
val LocalStorageManager = staticCompositionLocalOf<StorageManager> { missing("StorageManager") }
val LocalThemeManager = staticCompositionLocalOf<ThemeManager> { missing("ThemeManager") }
val LocalSnackbarManager = staticCompositionLocalOf<SnackbarManager> { missing("SnackbarManager") }
val LocalEndUserAgreementManager =
  staticCompositionLocalOf<EndUserAgreementManager> { missing("EndUserAgreementManager") }
val LocalOnboardingManager = staticCompositionLocalOf<OnboardingManager> { missing("OnboardingManager") }
val LocalStatisticsManager = staticCompositionLocalOf<StatisticsManager> { missing("StatisticsManager") }
val LocalOsIntegration = staticCompositionLocalOf<OSIntegrationManager> { missing("OSIntegrationManager") }
/**
 * Like the other static locals, reading this outside its provider, for example in a standalone
 * preview, throws from error().
 */
val LocalApplicationManager = staticCompositionLocalOf<ApplicationManager> { missing("ApplicationManager") }
val LocalProjectsManager = staticCompositionLocalOf<ProjectsManager> { missing("ProjectsManager") }
val LocalServiceManager = staticCompositionLocalOf<ServiceManager> { missing("ServiceManager") }
val LocalOsShellScriptsManager = staticCompositionLocalOf<OsShellScriptsManager> { missing("OsShellScriptsManager") }
val LocalExternalResourceLoader = staticCompositionLocalOf<ExternalResourceLoader> { missing("ExternalResourceLoader") }
val LocalAccountManager = staticCompositionLocalOf<AccountManager> { missing("AccountManager") }
val LocalEnterpriseConfigManager =
  staticCompositionLocalOf<EnterpriseConfigManager> { missing("EnterpriseConfigManager") }
val LocalEnterpriseInvitationManager =
  staticCompositionLocalOf<EnterpriseInvitationManager> { missing("EnterpriseInvitationManager") }
val LocalUpdateManager = staticCompositionLocalOf<UpdateManager> { missing("UpdateManager") }
val LocalDiskUsage = staticCompositionLocalOf<ApplicationDiskUsage> { missing("ApplicationDiskUsage") }
val LocalFeedjetManager = staticCompositionLocalOf<FeedjetManager> { missing("FeedjetManager") }
