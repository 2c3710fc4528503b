/*
 * Lays out the home screen from top to bottom: top bar, warnings, search row and tab switcher. The
 * search field's text is the one state shared by all of it: the Tools and Projects tabs filter on
 * it, and the activate lambda sets or clears it. That lambda is called from four places:
 * characters typed anywhere in the window, window activation, the search icon, and Esc in the
 * field. The DisposableEffect wires these window hooks and must run before typing can reach the
 * field; it undoes them through the result of searchInputDisposable.
 */
package views

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.CheckingForUpdatesStatus
import com.jetbrains.toolbox.ModelJson
import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.accounts.AuthEvent
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.demo.LocalAccountManager
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalApplicationWindow
import com.jetbrains.toolbox.demo.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalProjectsManager
import com.jetbrains.toolbox.demo.LocalServiceManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.demo.LocalUpdateManager
import com.jetbrains.toolbox.demo.ToolboxWindowListener
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusEnums.UISelectedItem
import components.layout.ViewDelimiter
import compose.components.LinkButton
import compose.components.ProjectsList
import compose.components.TabSwitch
import compose.components.TabSwitchItemTitleImpl
import compose.components.TaggedText
import compose.components.layout.Item
import compose.components.layout.ItemSize
import compose.views.settings.components.SearchInputIcon
import compose.views.settings.components.SearchInputTooltip
import compose.views.settings.components.searchInputDisposable
import jewel.Button
import jewel.IconButton
import jewel.ImageFromDataUrl
import jewel.icons.Icon
import jewel.icons.icon.chevronDown
import jewel.unit
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import navigation.LocalNavigator
import navigation.Screen
import navigation.title
import unnamed.APP_HORIZONTAL_PADDING
import unnamed.WARNING_TEXT_COLOR

/**
 * The home screen: the app's update state, account warnings, and the Tools, Projects and Services tabs under a
 * search field.
 */
@Composable
fun Main(state: ModelJson, updates: UpdateInfo) = Column(
    Modifier.fillMaxSize().background(MaterialTheme.colors.background)
) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    val applicationWindow = LocalApplicationWindow.current
    val statisticsManager = LocalStatisticsManager.current
    val focusManager = LocalFocusManager.current
    // Not jewel.Input: the screen sets the text while the field has the focus (a typed key, Esc), cursor included.
    var filter by rememberSaveable(stateSaver = TextFieldValue.Saver) { mutableStateOf(TextFieldValue()) }
    val focusRequester = remember { FocusRequester() }
    // Holds the window listener created in the effect below; it is passed to searchInputDisposable
    // together with the window.
    val windowListener = remember { mutableStateOf<Any?>(null) }
    // The window whose activation last gave the field the focus: a new window is often active before the effect
    // below adds its listener, and coming back from Settings is no activation.
    var activatedWindow by rememberSaveable { mutableStateOf(0) }
    // true: the field takes the focus; false: its text is cleared and it gives up the focus.
    val activate: (Boolean, FusEnums.UIGenerator) -> Unit = remember {
        { active, generator ->
            if (active) {
                // Only activation is logged, tagged with what caused it; clearing logs nothing.
                statisticsManager.logger.logVararg(Fus.Counters.UI.toolAction) {
                    action = FusEnums.UIAction.SEARCH_ACTIVATION
                    this.generator = generator
                }
                focusRequester.requestFocus()
            } else {
                // A fresh TextFieldValue empties the text and moves the cursor back to 0.
                filter = TextFieldValue()
                focusManager.clearFocus()
            }
        }
    }
    // Keyed on the window: if it changes, the old hooks are disposed through the returned result
    // and new ones are added.
    DisposableEffect(applicationWindow) {
        // A character typed while no text field has the focus goes into the search field (not one typed
        // with Ctrl or Meta, as with the Ctrl+, shortcut).
        applicationWindow.defaultKeyAction[KeyEventType.Unknown] = { event ->
            val char = event.utf16CodePoint.toChar()
            val typed = !char.isISOControl() && !event.isCtrlPressed && !event.isMetaPressed
            if (typed) {
                // Reads the current filter through its state and appends the character with the
                // cursor after it: "id" plus 'e' gives "ide" with the cursor at 3. Typed
                // characters arrive with KeyEventType.Unknown, which is the key under which this
                // action is registered.
                filter = TextFieldValue(filter.text + char, TextRange(filter.text.length + 1))
                activate(true, FusEnums.UIGenerator.USER_INPUT)
            }
            typed
        }
        // Records the identity of this window first, so the check below can tell whether this
        // window has already taken the focus once.
        val onWindowActivated = {
            activatedWindow = System.identityHashCode(applicationWindow)
            activate(true, FusEnums.UIGenerator.WINDOW_ACTIVATION)
        }
        // The listener is added only if the window exists, but it is stored either way so that the
        // effect's result can find it.
        windowListener.value = ToolboxWindowListener(onWindowActivated = { onWindowActivated() })
            .also { applicationWindow.window?.addWindowListener(it) }
        val window = applicationWindow.window
        // Covers a window that became active before the listener existed. Coming back from
        // Settings with the same window, activatedWindow already matches, so the field is not
        // refocused.
        if (window?.isActive == true && activatedWindow != System.identityHashCode(applicationWindow)) {
            onWindowActivated()
        }
        // DisposableEffect needs a DisposableEffectResult as its last expression; this call
        // supplies it.
        searchInputDisposable(applicationWindow, windowListener)
    }
    TopBar(updates)
    Warnings()
    Row(Modifier.padding(horizontal = APP_HORIZONTAL_PADDING), verticalAlignment = Alignment.CenterVertically) {
        // Gets the same activate lambda, so the icon can focus or clear the field as the other
        // callers do.
        SearchInputIcon(i18n, activate)
        TooltipArea({ SearchInputTooltip(i18n) }, Modifier.weight(1f)) {
            OutlinedTextField(
                filter,
                { filter = it },
                Modifier.fillMaxWidth().focusRequester(focusRequester).onPreviewKeyEvent {
                    // Esc clears a field that holds text; in an empty one it goes on to the window (back or hide).
                    val clear = it.key == Key.Escape && it.type == KeyEventType.KeyDown && filter.text.isNotEmpty()
                    // Clears the text and drops the focus; returning true stops this Esc from
                    // reaching the window.
                    if (clear) activate(false, FusEnums.UIGenerator.KEYBOARD)
                    // A character typed with Ctrl or Meta (the ',' of Ctrl+,) is kept out of the text.
                    clear || it.type == KeyEventType.Unknown && (it.isCtrlPressed || it.isMetaPressed)
                },
                label = { Text(i18n.tr("Search")) },
                singleLine = true,
            )
        }
    }
    // Tabs are built in Tab.entries order, so a selected index maps straight back through
    // Tab.entries[index] and the current tab through its ordinal. Tools and Projects read
    // filter.text; Services ignores it.
    TabSwitch(
        Tab.entries.map {
            TabSwitchItemTitleImpl(it.title) {
                when (it) {
                    Tab.Tools -> Tools(state, filter.text)
                    // Collected inside the tab content, so the projects state is observed only
                    // while the Projects tab is composed.
                    Tab.Projects -> ProjectsList(LocalProjectsManager.current.state.collectAsState().value, filter.text)
                    Tab.Services -> Services()
                }
            }
        },
        navigator.mainPageTab.ordinal,
        { index, _ -> navigator.changeTab(Tab.entries[index]) },
        Modifier.weight(1f),
    )
}

/**
 * The checking and updating indicators never show together, since each tests updateRunning the
 * opposite way, and a running update also hides the update offer. Checking and an available update
 * can still show side by side when both are true and no update runs.
 */
@Composable
private fun TopBar(updates: UpdateInfo) {
    val i18n = LocalI18n.current
    val navigator = LocalNavigator.current
    val checking = LocalApplicationManager.current.checkingForUpdates.collectAsState().value ==
        CheckingForUpdatesStatus.CHECKING
    val textStyle = MaterialTheme.typography.body2
    Row(
        Modifier.padding(horizontal = APP_HORIZONTAL_PADDING, vertical = 1.unit),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight pushes the indicators and the Settings link to the end of the row.
        Text("Tools", Modifier.weight(1f), style = MaterialTheme.typography.h6)
        AnimatedVisibility(checking && !updates.updateRunning) { MainLoaderChecking(i18n)(this) }
        AnimatedVisibility(updates.updateRunning) { MainLoaderUpdating(i18n)(this) }
        AnimatedVisibility(updates.updateAvailable && !updates.updateRunning) {
            MainUpdateContent(LocalUpdateManager.current, textStyle, i18n, updates)(this)
        }
        Spacer(Modifier.width(1.unit))
        LinkButton(i18n.tr("Settings")) { navigator.navigate(Screen.Settings()) }
    }
    ViewDelimiter()
}

/**
 * Shows up to two login prompts: one after a failed JetBrains Account login, and one when an
 * enterprise config exists but no enterprise account is active. The JBA flag lives in plain
 * remember, so it resets whenever Warnings leaves the composition.
 */
@Composable
private fun Warnings() {
    val i18n = LocalI18n.current
    val jba = LocalAccountManager.current.jba
    val enterprise = LocalAccountManager.current.enterprise
    val config = LocalEnterpriseConfigManager.current.solidConfig.collectAsState().value
    val enterpriseAccount = enterprise.activeAccount.collectAsState().value
    val scope = rememberCoroutineScope()
    val jbaWarning = remember { mutableStateOf(false) }
    // Collects for as long as Warnings stays composed, and restarts if the account object changes.
    // Any LoginFailed event sets the flag; nothing here sets it back to false.
    LaunchedEffect(jba) { jba.authEvent.filterIsInstance<AuthEvent.LoginFailed>().collect { jbaWarning.value = true } }
    Column(Modifier.padding(horizontal = APP_HORIZONTAL_PADDING)) {
        if (jbaWarning.value) {
            TaggedText(
                i18n.tr("Your JetBrains Account session has expired. [link]Log in[/link]"),
                onClick = JbaAuthenticationWarningClick(jba, jbaWarning)
            )
        }
        // Both values come from StateFlows, so the prompt appears or disappears as soon as the
        // config or the active account changes.
        if (config != null && enterpriseAccount == null) {
            TaggedText(
                i18n.tra("[link]Log in[/link] to the tools server of {{company}}", "company" to config.companyName),
                onClick = { scope.launch { EnterpriseAuthenticationLogin(enterprise, config)(this) } },
            )
        }
    }
}

/**
 * Lists installed tools in three groups, then remote tools that are not installed, all filtered by
 * name. An empty filter matches everything, since every string contains "". "IDE" matches "Demo
 * IDE" in any case.
 */
@Composable
private fun Tools(state: ModelJson, filter: String) = Column(Modifier.verticalScroll(rememberScrollState())) {
    val applicationManager = LocalApplicationManager.current
    val statisticsManager = LocalStatisticsManager.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    fun matches(name: String) = name.contains(filter, ignoreCase = true)
    // Counts updates only among local and auto tools, and shows "Update all" only when more than
    // one is pending; with exactly one, that tool's own Update button is enough.
    if ((state.local + state.auto).count { it.update != null } > 1) {
        Row(
            Modifier.padding(horizontal = APP_HORIZONTAL_PADDING, vertical = 1.unit),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(i18n.tr("Updates available"), Modifier.weight(1f), style = MaterialTheme.typography.subtitle2)
            Button(
                i18n.tr("Update all"),
                {
                    statisticsManager.logger.logVararg(Fus.Counters.UI.toolAction) {
                        action = FusEnums.UIAction.UPDATE_ALL
                        generator = FusEnums.UIGenerator.MOUSE
                    }
                    // Runs in the application manager's own scope, so the update keeps going after
                    // this screen leaves the composition.
                    applicationManager.launch { applicationManager.updateAllInstalledApplications() }
                }
            )
        }
    }
    // Groups are shown in this order: local, then auto, then manual. viaLink is true only for
    // auto, and detected is true only for manual, which is found by identity against state.manual.
    // Matching uses the feed name, even where the row shows a custom name.
    listOf(state.local to false, state.auto to true, state.manual to false).forEach { (tools, viaLink) ->
        tools.filter { matches(it.feedItem.name) }.forEach { tool ->
            InstalledTool(tool, state, viaLink, tools === state.manual)
        }
    }
    // A remote tool with any installed build is left out here, since it is already listed among
    // the installed groups above.
    val available = state.remote.filter { it.installedBuilds.isEmpty() && matches(it.name) }
    if (available.isNotEmpty()) {
        Text(
            i18n.tr("Available"),
            Modifier.padding(horizontal = APP_HORIZONTAL_PADDING, vertical = 1.unit),
            style = MaterialTheme.typography.subtitle2
        )
    }
    available.forEach { tool ->
        val item = tool.feedItem
        // Clicking the row opens the tool's page, while the Install button installs the feed
        // item's build without leaving the screen.
        Item(
            ItemSize.M,
            { Text(tool.name) },
            Modifier.clickable { navigator.navigate(Screen.AvailableTool(item.applicationType, tool.name)) },
            icon = { ImageFromDataUrl(item.iconUrl, item.name, Modifier.size(it)) },
            description = { Text(item.version) },
            action = {
                Button(
                    i18n.tr("Install"),
                    {
                        applicationManager.launch {
                            applicationManager.installApplication(item.applicationType, item.build)
                        }
                    }
                )
            },
        )
    }
}

/**
 * Shows one installed tool, with a primary button and a menu of actions. The menu lists only the
 * actions that apply to the tool, in the order given here. Settings and Uninstall are always
 * present; Update and Skip update need a pending update; What's new needs feed notes; Other
 * versions needs a remote entry; Rollback needs canRollBack; Downgrade needs canDowngrade and is
 * never offered for detected tools.
 */
@Composable
private fun InstalledTool(
    tool: ApplicationManagerModelLocalEntryModel,
    state: ModelJson,
    viaLink: Boolean,
    detected: Boolean
) {
    val applicationManager = LocalApplicationManager.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    val item = tool.feedItem
    val id = item.applicationType
    val channel = tool.channelId
    val idAndChannel = ApplicationIdAndChannel(id, channel)
    // Matched on application type only, with the channel ignored, so Other versions is offered
    // when any remote entry shares the type.
    val remote = state.remote.firstOrNull { it.feedItem.applicationType == id }
    val update = tool.update
    var menu by remember { mutableStateOf(false) }
    // listOfNotNull drops the nulls produced by ?.let and takeIf, so an action that does not apply
    // leaves no gap in the menu.
    val actions = listOfNotNull(
        UISelectedItem.SETTINGS to { navigator.navigate(Screen.InstalledToolSettings(idAndChannel, viaLink)) },
        update?.let {
            UISelectedItem.UPDATE to {
                applicationManager.launch { applicationManager.updateApplication(id, channel) }
            }
        },
        update?.let {
            UISelectedItem.SKIP_UPDATE to {
                applicationManager.launch { applicationManager.skipDefaultUpdateItem(id, channel) }
            }
        },
        item.whatsNew?.let {
            UISelectedItem.WHATS_NEW to {
                navigator.navigate(Screen.WhatsNewInInstalledTool(item, idAndChannel, detected, viaLink))
            }
        },
        remote?.let { UISelectedItem.OTHER_VERSIONS to { navigator.navigate(Screen.ToolVersions(id, item.name)) } },
        (UISelectedItem.ROLLBACK to {
            applicationManager.launch { applicationManager.rollbackApplication(id, channel) }
        }).takeIf { tool.canRollBack },
        (UISelectedItem.DOWNGRADE to {
            applicationManager.launch { applicationManager.downgradeApplication(id, channel) }
        }).takeIf { tool.canDowngrade && !detected },
        UISelectedItem.UNINSTALL to {
            applicationManager.launch { applicationManager.uninstallApplication(id, channel) }
        },
    )
    Item(
        ItemSize.M,
        { Text(tool.settingsModel.customName.orEmpty().ifEmpty { item.name }) },
        Modifier.clickable {
            // A click on the row starts the tool with no arguments, just as the Open button does.
            applicationManager.launch { applicationManager.startApplication(id, channel, emptyList()) }
        },
        icon = { ImageFromDataUrl(item.iconUrl, item.name, Modifier.size(it)) },
        description = {
            Text(
                if (update != null) i18n.tra(
                    "{{version}} (update to {{newVersion}})",
                    "version" to item.version,
                    "newVersion" to update.version
                ) else item.version
            )
        },
        action = {
            if (update != null) Button(
                i18n.tr("Update"),
                { applicationManager.launch { applicationManager.updateApplication(id, channel) } }
            )
            else Button(
                i18n.tr("Open"),
                { applicationManager.launch { applicationManager.startApplication(id, channel, emptyList()) } }
            )
            Box {
                IconButton(Icon.chevronDown, 2.unit, 3.unit, i18n.tr("Actions"), { menu = true })
                DropdownMenu(menu, { menu = false }) {
                    actions.forEach { (name, action) ->
                        DropdownMenuItem({ menu = false; action() }) {
                            // The label is the action's toString with its first character
                            // upper-cased, used as the translation key; Uninstall alone is drawn
                            // in the warning colour.
                            Text(
                                i18n.tr(name.toString().replaceFirstChar(Char::uppercase)),
                                color = if (name == UISelectedItem.UNINSTALL) WARNING_TEXT_COLOR.current
                                    else MaterialTheme.colors.onSurface
                            )
                        }
                    }
                }
            }
        },
    )
}

/**
 * Lists every service regardless of the search text. The name falls back to the service id when it
 * is empty, and each row collects its own info state.
 */
@Composable
private fun Services() = Column {
    val navigator = LocalNavigator.current
    LocalServiceManager.current.services.forEach { service ->
        val info = service.info.collectAsState().value
        Item(
            ItemSize.M,
            { Text(info.name.ifEmpty { service.id }) },
            Modifier.clickable { navigator.navigate(Screen.ServiceOverview(service.id)) },
            description = { Text(info.description) }
        )
    }
}
