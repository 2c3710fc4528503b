/*
 * Defines the closed set of destinations the UI can show, each identified by a string id and given
 * a title that is computed during composition. Subclasses hold the data their destination needs,
 * such as tool ids, feed items or configuration suggestions, and build their id from it. Some
 * subclasses also hold Compose state seeded from constructor arguments, so the open screen can
 * change its selected tab or highlighted field later. Five destinations pass false for
 * allowNavigation; all others keep the default of true.
 */
package navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import com.jetbrains.toolbox.ToolAndItem
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalServiceManager
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseMachineConfigSuggestion
import compose.components.form.FormFields
import compose.views.settings.SettingsTabs
import compose.views.tools.available.ToolOverviewTabs

/**
 * allowNavigation is fixed for each subclass when it is constructed and cannot change afterwards.
 */
sealed class Screen(val allowNavigation: Boolean = true) {
    /**
     * Subclasses that define id with a getter rebuild the string from their properties on each
     * read, while the others store it once at construction.
     */
    abstract val id: String

    /**
     * The title is read inside composition because most screens resolve it through composition
     * locals such as LocalI18n or a manager.
     */
    @get:Composable
    abstract val title: String

    /**
     * The title is the untranslated id.
     */
    object Main : Screen() {
        override val id: String = "Main"

        override val title: String
            @Composable
            get() {
                return id
            }
    }

    /**
     * The two initial arguments only seed the state fields below, and later changes are made on
     * those fields. navigateBackOnLogin stays public and read-only.
     */
    class Settings(
        private val initialSelectedTab: SettingsTabs = SettingsTabs.Settings,
        private val initialHighlightedField: FormFields = FormFields.None,
        val navigateBackOnLogin: Boolean = false
    ) : Screen() {
        override val id: String = "Toolbox App Settings"
        /**
         * Because this is Compose state, composables that read it recompose when another part of
         * the code assigns a new tab.
         */
        internal val observableSelectedTab = mutableStateOf(initialSelectedTab)
        internal val observableHighlightedField = mutableStateOf(initialHighlightedField)

        override val title: String
            @Composable
            get() {
                // The title is a fixed literal that differs from the id and is not translated.
                return "Toolbox App"
            }
    }

    class TestWhatsNew : Screen() {
        override val id: String = "Test whats_new.html"

        override val title: String
            @Composable
            get() {
                // The id also serves as the translation key.
                return LocalI18n.current.tr(id)
            }
    }

    class InstalledToolSettings(
        val idAndChannel: ApplicationIdAndChannel,
        val installedViaLink: Boolean
    ) : Screen() {

        /**
         * This is rebuilt on each read. For example, application "a1" on channel "c2" gives
         * "a1-c2".
         */
        override val id: String
            get() = "${idAndChannel.applicationId}-${idAndChannel.channelId}"

        override val title: String
            @Composable
            get() {
                // Collecting the manager's state flow makes the title recompose whenever that
                // state changes.
                val state = LocalApplicationManager.current.state.collectAsState()
                // Tools installed via a link are kept apart from the locally installed ones
                val relevantList =
                    if (installedViaLink) state.value.auto
                    else state.value.local
                // The screen passes itself to titleName on the chosen list, and the title is the
                // current value of the derived state.
                val name = derivedStateOf { relevantList.titleName(this) }
                return name.value
            }
    }

    class AvailableTool(
        val applicationId: String,
        private val name: String,
        private val initialSelectedTab: ToolOverviewTabs = ToolOverviewTabs.Overview
    ) : Screen() {
        /**
         * Both applicationId and name go into the id, so two entries that share an application but
         * have different names get different ids. For example, "abc" and "Foo" give "Available abc
         * Foo".
         */
        override val id: String = "Available $applicationId $name"
        internal val observableSelectedTab = mutableStateOf(initialSelectedTab)

        override val title: String
            @Composable
            get() {
                return name
            }
    }

    class ToolVersions(
        val applicationId: String,
        private val name: String
    ) : Screen() {
        override val id: String = "Versions of $applicationId $name"

        override val title: String
            @Composable
            get() {
                // tra fills the {{appName}} placeholder with the value paired to the "appName"
                // key.
                return LocalI18n.current.tra(
                    "{{appName}} Versions",
                    "appName" to name
                )
            }
    }

    object ThirdParty : Screen() {
        override val id: String = "Third-Party Software List"

        override val title: String
            @Composable
            get() {
                return LocalI18n.current.tr(id)
            }
    }

    object KitchenSink : Screen() {
        override val id: String = "Kitchen Sink"

        override val title: String
            @Composable
            get() {
                return id
            }
    }

    /**
     * Passing false positionally turns off allowNavigation for this screen.
     */
    object EndUserAgreement : Screen(false) {
        override val id: String = "JetBrains User Agreement"

        override val title: String
            @Composable
            get() {
                return id
            }
    }

    class LicenseAgreement(val toolAndItem: ToolAndItem) : Screen() {
        /**
         * The id is derived from the wrapped item's full name, version and build on each read.
         */
        override val id: String
            get() = "License Agreement for ${toolAndItem.item.presentableFullNameAndVersionAndBuild}"

        override val title: String
            @Composable
            get() {
                return LocalI18n.current.tr("License Agreement")
            }
    }

    class ProposeInstall(
        val feedItem: RemoteFeedItem
    ) : Screen(false) {
        /**
         * Because allowNavigation is false, this screen differs from the general ones. Its id
         * tracks the feed item's presentable name.
         */
        override val id: String
            get() = "Install ${feedItem.presentableFullNameAndVersionAndBuild}"

        override val title: String
            @Composable
            get() {
                return LocalI18n.current.tr("Install")
            }
    }

    class ProposeEnterpriseConfig(val machineConfig: ToolboxEnterpriseMachineConfigSuggestion) : Screen(false) {
        /**
         * The id embeds the company name from the suggested config, and the title is a generic
         * translated phrase.
         */
        override val id: String
            get() = "Accept configuration from ${machineConfig.config.companyName}"

        override val title: String
            @Composable
            get() {
                return LocalI18n.current.tr("Accept enterprise configuration")
            }
    }

    class WhatsNewInInstalledTool(
        val toolVersion: ApplicationManagerModelRemoteFeedItem,
        val applicationIdAndChannel: ApplicationIdAndChannel,
        val isDetected: Boolean,
        val installedViaLink: Boolean
    ) : Screen() {
        /**
         * The word "installed" keeps this id distinct from WhatsNewInAvailableTool's id for the
         * same version and build.
         */
        override val id: String
            get() = "What's New in installed ${toolVersion.nameAndVersion} build ${toolVersion.build}"

        override val title: String
            @Composable
            get() = LocalI18n.current
                .tra("What's New in {{appName}}", "appName" to toolVersion.nameAndVersion)
    }

    class WhatsNewInAvailableTool(
        val toolVersion: ApplicationManagerModelRemoteFeedItem,
        val applicationId: String
    ) : Screen() {
        /**
         * The word "available" separates this id from the installed-tool variant.
         */
        override val id: String
            get() = "What's New in available ${toolVersion.nameAndVersion} build ${toolVersion.build}"

        override val title: String
            @Composable
            get() = LocalI18n.current
                .tra("What's New in {{appName}}", "appName" to toolVersion.nameAndVersion)
    }

    /**
     * Both the id and the title use updateInfo.nameAndVersion. The id reads it on each access.
     */
    class WhatsNewInApp(val updateInfo: UpdateInfo) : Screen() {
        override val id: String
            get() = "What's New in ${updateInfo.nameAndVersion}"

        override val title: String
            @Composable
            get() = LocalI18n.current
                .tra("What's New in {{appName}}", "appName" to updateInfo.nameAndVersion)
    }

    class WhatsNewInCurrentApp(val currentFeedItem: RemoteFeedItem) : Screen() {
        /**
         * This is computed once at construction from the feed item's name and version. For
         * example, "App" and "2.0" give "App 2.0", so the id becomes "What's New in App 2.0".
         */
        private val nameAndVersion = "${currentFeedItem.name} ${currentFeedItem.version}"
        override val id: String = "What's New in $nameAndVersion"

        override val title: String
            @Composable
            get() = LocalI18n.current
                .tra("What's New in {{appName}}", "appName" to nameAndVersion)
    }

    class LeftoverIDEDirectories : Screen() {
        override val id: String = "Leftover Directories"

        override val title: String
            @Composable
            get() = LocalI18n.current.tr(id)
    }

    class ServiceOverview(val serviceId: String) : Screen() {
        /**
         * The id is the service id itself.
         */
        override val id: String = serviceId

        override val title: String
            @Composable
            get() {
                // The title falls back to serviceId when the service lookup, its info or the
                // info's value yields null.
                return LocalServiceManager.current.getService(serviceId)?.info?.value?.name
                    ?: serviceId
            }
    }

    class ModalAction(val message: String) : Screen(false) {
        /**
         * The message doubles as the id, and the title is an empty string.
         */
        override val id: String = message

        override val title: String
            @Composable
            get() {
                return ""
            }

    }

    /**
     * The named argument has the same effect as passing false positionally.
     */
    object Onboarding : Screen(allowNavigation = false) {
        override val id: String = "onboarding"

        override val title: String
            @Composable
            get() {
                return "Onboarding"
            }

    }
}
