/*
 * Renders a collapsible settings section of internal switches and debug actions, taking each
 * manager from composition locals. Settings are observed as state from the settings manager's
 * flow. Each control writes back by copying the nested settings object inside a flow update, and
 * the section recomposes from the new value. The open or closed state is held in rememberSaveable.
 * Suspend actions run in the composable's coroutine scope, while the staging switch also asks the
 * application manager to refresh its list.
 */
package compose.views.settings.components

import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.datamodel.GraphicsApi
import com.jetbrains.toolbox.demo.LocalAccountManager
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalSettingsManager
import com.jetbrains.toolbox.demo.LocalSnackbarManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import compose.components.LinkButton
import compose.components.decorations.FastFadeInOut
import compose.components.decorations.fastTween
import compose.components.form.BooleanPreference
import compose.components.form.CollapsibleSection
import compose.components.form.Field
import compose.components.form.defaultFieldPaddings
import jewel.DropdownItem
import jewel.Label
import jewel.Select
import jewel.unit
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import navigation.LocalNavigator
import navigation.Screen
import unnamed.WARNING_TEXT_COLOR

@Composable
fun InternalSection() {
    val accountManager = LocalAccountManager.current
    // Picks the first signed-in account whose email ends with the fixed suffix. Because the
    // accounts flow is collected as state, this is recomputed when the accounts change, and a null
    // result hides the staging switch below.
    val internalAccount = accountManager.jba.accounts.collectAsState().value.firstOrNull { it.email.endsWith("@vendor.example") }
    val applicationManager = LocalApplicationManager.current
    val settingsManager = LocalSettingsManager.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    val navigator = LocalNavigator.current
    val snackbarManager = LocalSnackbarManager.current

    val settings by settingsManager.settings.collectAsState()
    val coroutineScope = rememberCoroutineScope()
    // Starts collapsed; rememberSaveable restores the value after the activity or window is
    // recreated.
    var expanded by rememberSaveable { mutableStateOf(false) }

    CollapsibleSection(
        i18n.tr("Internal"),
        expanded,
        onClick = {
            if (!expanded) {
                // The check reads expanded before it is flipped, so only an expand is logged and
                // collapsing sends no event.
                statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                    generator = FusEnums.UIGenerator.MOUSE
                    action = FusEnums.UIAction.EXPAND_SECTION
                    section = FusEnums.SelfSettingsSection.INTERNAL
                }
            }
            expanded = !expanded
        }
    ) {

        // Uses the default field paddings resolved with a fixed left-to-right direction and a
        // one-unit bottom, whereas the link field further down follows the actual layout
        // direction. The dropdown offers every entry of GraphicsApi.AVAILABLE, labelled by its
        // name.
        Field(
            paddingValues = PaddingValues(
                start = defaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
                top = defaultFieldPaddings.calculateTopPadding(),
                end = defaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
                bottom = 1.unit
            ),
            row2 = {
                val options = GraphicsApi.AVAILABLE.map { DropdownItem(it.name, it) }
                Select(
                    options,
                    settings.internal.graphicsApi,
                    onValueChange = { newGraphicsApi ->
                        settingsManager.settings.update {
                            // The nested copy replaces only graphicsApi. Flow update applies the
                            // lambda atomically to the current value, so concurrent writes to
                            // other settings fields are not lost.
                            it.copy(internal = it.internal.copy(graphicsApi = newGraphicsApi))
                        }
                    }
                )

                Text(
                    "Debug",
                    modifier = Modifier.absoluteOffset(x = 0.35.unit, y = (-0.25).unit),
                    style = MaterialTheme.typography.overline,
                    color = WARNING_TEXT_COLOR.current
                )
            }
        ) {
            Label(i18n.tr("Renderer"))
        }

        BooleanPreference(
            i18n.tr("Window mode"),
            settings.ui.windowMode,
            onChange = { newWindowMode ->
                settingsManager.settings.update {
                    it.copy(ui = it.ui.copy(windowMode = newWindowMode))
                }
            }
        )

        // The staging switch is offered to internal accounts only
        if (internalAccount != null) {
            // Unlike the other labels, this one is passed as a literal rather than through i18n.
            BooleanPreference(
                "Use staging server",
                settings.internal.useStaging,
                onChange = { newUseStaging ->
                    settingsManager.settings.update {
                        it.copy(internal = it.internal.copy(useStaging = newUseStaging))
                    }
                    applicationManager.launch {
                        applicationManager.scheduleApplicationsListRefresh(
                            ModelUpdateReason.CONFIG_CHANGED
                        )
                    }
                }
            )
        }

        BooleanPreference(
            i18n.tr("Display build numbers for installed tools"),
            settings.internal.showInstalledBuild,
            onChange = { newShowInstalledBuild ->
                settingsManager.settings.update {
                    // Each of these two build-number switches copies only its own field, so they
                    // can be toggled independently.
                    it.copy(internal = it.internal.copy(showInstalledBuild = newShowInstalledBuild))
                }
            }
        )

        BooleanPreference(
            i18n.tr("Display build numbers for manually installed tools"),
            settings.internal.showManuallyInstalledBuild,
            onChange = { newShowManuallyInstalledBuild ->
                settingsManager.settings.update {
                    it.copy(internal = it.internal.copy(showManuallyInstalledBuild = newShowManuallyInstalledBuild))
                }
            }
        )

        // Read here so the start and end padding swap in right-to-left layouts. The 13 dp top
        // separates the link rows from the switches above.
        val layoutDirection = LocalLayoutDirection.current
        Field(
            paddingValues = PaddingValues(
                start = defaultFieldPaddings.calculateStartPadding(layoutDirection),
                top = 13.dp,
                end = defaultFieldPaddings.calculateEndPadding(layoutDirection),
                bottom = defaultFieldPaddings.calculateBottomPadding()
            )
        ) {
            LinkButton(
                i18n.tr("Test What's new…"),
                onClick = { navigator.navigate(Screen.TestWhatsNew()) }
            )
        }

        Field {
            // openEventLog suspends, so it is launched on the remembered scope, which is cancelled
            // if this section leaves composition.
            LinkButton(
                i18n.tr("Show unsent statistics…"),
                onClick = { coroutineScope.launch { statisticsManager.openEventLog() } }
            )
        }

        // The Disabled tag expands and fades in while statistics are disabled and shrinks out when
        // they are enabled. The force-submit link stays clickable in both cases.
        Field(
            row2 = {
                FastFadeInOut(
                    !settings.statistics.enabled,
                    enter = expandVertically(fastTween()) + fadeIn(fastTween()),
                    exit = shrinkVertically(fastTween()) + fadeOut(fastTween())
                ) {
                    Text(
                        "Disabled",
                        style = MaterialTheme.typography.overline,
                        color = WARNING_TEXT_COLOR.current
                    )
                }
            }
        ) {
            LinkButton(
                i18n.tr("Force submit statistics"),
                onClick = {
                    coroutineScope.launch {
                        // The submission is awaited first, so the snackbar appears only after
                        // forcedDumpJBAnalytics returns. If that call throws, the snackbar is
                        // skipped.
                        statisticsManager.forcedDumpJBAnalytics()
                        snackbarManager.showSnackbar(SnackbarInfo.statisticsWasSent())
                    }
                }
            )
        }
    }
}
