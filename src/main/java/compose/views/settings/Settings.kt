/*
 * Renders a two-tab settings screen. The Settings tab holds account cards, appearance and behavior
 * options, the collapsible tools and proxy sections, and an optional internal section. The About
 * tab holds an app card and a list of outbound links. The caller's selectedTab state drives which
 * tab is shown, mapped to and from the TabSwitch index through SettingsTabs ordinals.
 * highlightedField decides which field is highlighted and which sections start expanded, and it is
 * reset to None when the screen leaves composition. Section expansions and link clicks are logged
 * as usage statistics.
 */
package compose.views.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.accounts.AuthEvent
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelAdditionalLink
import com.jetbrains.toolbox.demo.LocalAccountManager
import com.jetbrains.toolbox.demo.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalSettingsManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import components.layout.View
import components.layout.ViewDelimiter
import components.layout.viewDelimiterDefaultPadding
import compose.components.HomepageLink
import compose.components.TabSwitchItemTitleImpl
import compose.components.TabSwitch
import compose.components.TaggedText
import compose.components.ToolLink
import compose.components.ToolLinksList
import compose.components.defaultTabSwitchContentPadding
import compose.components.form.FormFields
import compose.components.form.HighlightedFormField
import compose.components.form.LocalHighlightedFormField
import compose.components.form.formField
import compose.components.layout.defaultItemContentPadding
import compose.views.settings.components.AccountCard
import compose.views.settings.components.AppCard
import compose.views.settings.components.AppearanceBehaviorSection
import compose.views.settings.components.EnterpriseAccountCard
import compose.views.settings.components.EnterpriseCompanyCard
import compose.views.settings.components.InternalSection
import compose.views.settings.components.ProxySection
import compose.views.settings.components.ToolsSection
import jewel.LocalOnInputEventDelay
import jewel.unit
import navigation.LocalNavigator
import unnamed.APP_HORIZONTAL_PADDING
import unnamed.REPORT_ISSUE_URL
import unnamed.SECONDARY_TEXT_COLOR

/**
 * Shows the settings screen. If navigateBackOnLogin is true, the screen pops itself off the
 * navigator after an automatic login. Unlike selectedTab, the default highlightedField state is
 * created without remember.
 */
@Composable
fun Settings(updates: UpdateInfo, selectedTab: MutableState<SettingsTabs> = remember { mutableStateOf(SettingsTabs.Settings) }, highlightedField: MutableState<FormFields> = mutableStateOf(FormFields.None), navigateBackOnLogin: Boolean = false) {
    val statisticsManager = LocalStatisticsManager.current
    val accountManager = LocalAccountManager.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current

    // Captured once on the first composition, so later writes to highlightedField do not change
    // the field provided to the form through LocalHighlightedFormField.
    val highlightedFormFieldState = remember { mutableStateOf(HighlightedFormField(highlightedField.value)) }

    // A section starts expanded when the incoming highlighted field lives inside it, so the
    // highlighted input is visible. For example, FormFields.ShellScripts opens the tools section
    // and FormFields.Proxy opens the proxy section.
    var toolsExpanded by rememberExpandable(highlightedField.value == FormFields.ShellScripts)
    var proxyExpanded by rememberExpandable(highlightedField.value == FormFields.Proxy)
    // Becomes true when the AccountCard callback reports a cancelled login. From then on, login
    // events no longer trigger navigation back.
    var loginCanceled by remember { mutableStateOf(false) }

    // The effect is keyed on Unit, so the collector starts once and runs until this composable
    // leaves composition. It pops the navigator only for a LoggedIn event whose config is not
    // manual, and only while the user has not cancelled the login.
    if (navigateBackOnLogin) {
        LaunchedEffect(Unit) {
            accountManager.jba.authEvent.collect {
                if (it is AuthEvent.LoggedIn && !it.config.manual && !loginCanceled) {
                    navigator.back()
                }
            }
        }
    }

    // The scroll bar is removed only on the About tab. Outer padding is zero because each tab
    // supplies its own content padding.
    View(
        removeScrollBar = selectedTab.value == SettingsTabs.About,
        padding = PaddingValues(0.unit),
        showBackButton = false,
        button = {
            CompositionLocalProvider(
                LocalContentColor provides SECONDARY_TEXT_COLOR.current,
                LocalContentAlpha provides SECONDARY_TEXT_COLOR.current.alpha
            ) {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // The translated string marks its clickable span with [link] tags. The click
                    // handler comes from onLinkClick, which receives the statistics manager and
                    // the navigator.
                    TaggedText(
                        i18n.tr("Powered by [link]open-source software[/link]"),
                        onClick = onLinkClick(statisticsManager, navigator)
                    )

                    Spacer(Modifier.height(0.5.unit))
                    // The end of the year range comes from Build.buildYear, so it follows the
                    // build rather than being fixed in this string.
                    Text("Copyright \u00a9 2016-${Build.buildYear} Example Software Ltd.")
                }
            }
        }
    ) {
        // The order of this list must match the declaration order of SettingsTabs. The selected
        // index is read from selectedTab.value.ordinal, and a click maps the index back with
        // SettingsTabs.values()[index]. For example, clicking the second tab stores the second
        // enum constant.
        TabSwitch(
            listOf(
                TabSwitchItemTitleImpl(i18n.tr("Settings")) {
                    // Every form field in the Settings tab sees the highlighted field captured at
                    // first composition and an input event delay of 400.
                    CompositionLocalProvider(
                        LocalHighlightedFormField provides highlightedFormFieldState.value,
                        LocalOnInputEventDelay provides 400
                    ) {
                        // The trailing lambda is the cancel callback. Setting loginCanceled here
                        // stops the auth listener above from navigating back.
                        AccountCard(modifier = Modifier.formField(FormFields.Account)) { loginCanceled = true }

                        // The enterprise block appears only while the enterprise solid config is
                        // non-null. collectAsState recomposes this check whenever the config flow
                        // changes.
                        if (LocalEnterpriseConfigManager.current.solidConfig.collectAsState().value != null) {
                            AccountDelimiter()
                            val enterpriseAccount by accountManager.enterprise.activeAccount.collectAsState()
                            // Shows the active enterprise account if there is one, otherwise the
                            // company card. Either way, a delimiter separates it from the personal
                            // account card.
                            enterpriseAccount?.let { EnterpriseAccountCard(it) } ?: EnterpriseCompanyCard()
                        }
                        AccountDelimiter()
                        AppearanceBehaviorSection(updates)

                        // Only expansion is logged. The event is recorded when the section goes
                        // from collapsed to expanded, before the flag flips, and collapsing sends
                        // nothing.
                        ToolsSection(
                            onViewToggle = {
                                if (!toolsExpanded) {
                                    statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                                        action = FusEnums.UIAction.EXPAND_SECTION
                                        generator = FusEnums.UIGenerator.MOUSE
                                        section = FusEnums.SelfSettingsSection.TOOLS
                                    }
                                }
                                toolsExpanded = !toolsExpanded
                            },
                            viewExpanded = toolsExpanded
                        )

                        // The same toggle-and-log pattern as the tools section, tagged with the
                        // PROXY section value.
                        ProxySection(
                            onViewToggle = {
                                if (!proxyExpanded) {
                                    statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                                        action = FusEnums.UIAction.EXPAND_SECTION
                                        generator = FusEnums.UIGenerator.MOUSE
                                        section = FusEnums.SelfSettingsSection.PROXY
                                    }
                                }
                                proxyExpanded = !proxyExpanded
                            },
                            viewExpanded = proxyExpanded
                        )
                        // The internal section is shown only when the current settings have
                        // internal mode enabled, and it reacts to settings changes through
                        // collectAsState.
                        if (LocalSettingsManager.current.settings.collectAsState().value.internal.enabled) {
                            InternalSection()
                        }
                    }
                },
                TabSwitchItemTitleImpl(
                    i18n.tr("About"),
                    contentPadding = PaddingValues(
                        APP_HORIZONTAL_PADDING,
                        defaultTabSwitchContentPadding.calculateTopPadding(),
                        APP_HORIZONTAL_PADDING,
                        defaultTabSwitchContentPadding.calculateBottomPadding()
                    )
                ) {
                    // The tab's content padding combines the app's horizontal padding with the
                    // default tab top and bottom padding. The app card below therefore uses zero
                    // horizontal padding and keeps only the default item vertical padding.
                    Column(Modifier.fillMaxSize()) {
                        AppCard(
                            updates,
                            PaddingValues(
                                0.unit,
                                defaultItemContentPadding.calculateTopPadding(),
                                0.unit,
                                defaultItemContentPadding.calculateBottomPadding()
                            )
                        )
                        ViewDelimiter()
                        ToolLinksList {
                            // Each link logs an OPEN event with a linkType that matches the link's
                            // category string. The FAQ and keyboard navigation links both log
                            // "documentation", so they cannot be told apart in statistics.
                            HomepageLink("Toolbox App", "https://links.example/toolbox-app") {
                                statisticsManager.logger.logVararg(Fus.Counters.UI.toolAction) {
                                    action = FusEnums.UIAction.OPEN
                                    generator = FusEnums.UIGenerator.MOUSE
                                    tool = "Toolbox"
                                    linkType = "homepage"
                                }
                            }
                            ToolLink(
                                ApplicationManagerModelAdditionalLink(
                                    "documentation",
                                    i18n.tr("FAQ"),
                                    "https://links.example/toolbox-app-faq"
                                )
                            ) {
                                statisticsManager.logger.logVararg(Fus.Counters.UI.toolAction) {
                                    action = FusEnums.UIAction.OPEN
                                    generator = FusEnums.UIGenerator.MOUSE
                                    tool = "Toolbox"
                                    linkType = "documentation"
                                }
                            }
                            ToolLink(
                                ApplicationManagerModelAdditionalLink(
                                    "documentation",
                                    i18n.tr("Keyboard navigation"),
                                    "https://links.example/toolbox-app-shortcuts"
                                )
                            ) {
                                statisticsManager.logger.logVararg(Fus.Counters.UI.toolAction) {
                                    action = FusEnums.UIAction.OPEN
                                    generator = FusEnums.UIGenerator.MOUSE
                                    tool = "Toolbox"
                                    linkType = "documentation"
                                }
                            }
                            ToolLink(
                                ApplicationManagerModelAdditionalLink(
                                    "blog",
                                    i18n.tr("Blog and social media"),
                                    "https://links.example/toolbox-app-social"
                                )
                            ) {
                                statisticsManager.logger.logVararg(Fus.Counters.UI.toolAction) {
                                    action = FusEnums.UIAction.OPEN
                                    generator = FusEnums.UIGenerator.MOUSE
                                    tool = "Toolbox"
                                    linkType = "blog"
                                }
                            }
                            ToolLink(
                                ApplicationManagerModelAdditionalLink(
                                    "issuetracker",
                                    i18n.tr("Report an issue"),
                                    REPORT_ISSUE_URL
                                )
                            ) {
                                statisticsManager.logger.logVararg(Fus.Counters.UI.toolAction) {
                                    action = FusEnums.UIAction.OPEN
                                    generator = FusEnums.UIGenerator.MOUSE
                                    tool = "Toolbox"
                                    linkType = "issuetracker"
                                }
                            }
                        }
                    }
                }
            ),
            selectedTab.value.ordinal,
            { index, _ -> selectedTab.value = SettingsTabs.values()[index] }
        )
    }

    // When the screen is disposed, the caller's highlighted field is cleared to None, so reopening
    // settings later does not re-highlight a field or force sections open again.
    DisposableEffect(Unit) {
        onDispose { highlightedField.value = FormFields.None }
    }
}

/**
 * Sections that are forced open use plain remember, so they reopen on every fresh composition.
 * Other sections use rememberSaveable starting at false, so the user's expanded or collapsed
 * choice survives saved-state restoration. Which branch runs depends on the argument passed at
 * composition time.
 */
@Composable
private fun rememberExpandable(expanded: Boolean) =
    if (expanded) remember { mutableStateOf(true) } else rememberSaveable { mutableStateOf(false) }

/**
 * A view delimiter inset by the app's horizontal padding that keeps the default vertical delimiter
 * padding, so it lines up with the account cards it separates.
 */
@Composable
private fun AccountDelimiter() = ViewDelimiter(
    contentPadding = PaddingValues(
        APP_HORIZONTAL_PADDING,
        viewDelimiterDefaultPadding.calculateTopPadding(),
        APP_HORIZONTAL_PADDING,
        viewDelimiterDefaultPadding.calculateBottomPadding()
    )
)
