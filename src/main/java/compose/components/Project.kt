package compose.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalSettingsManager
import com.jetbrains.toolbox.demo.LocalThemeManager
import compose.components.layout.MiddleItem
import compose.jewel.HotkeyEffect
import compose.navigation.projectAddToFavorites
import compose.navigation.projectHide
import jewel.ImageFromDataUrl
import jewel.unit
import unnamed.DisposableShortcutSubscription
import unnamed.breakable

// Draws one project row: its icon, title, description, favorite toggle and menu.
@Composable
fun Project(
    entry: ApplicationManagerModelProjectEntry,
    current: Boolean,
    opening: Boolean,
    onClick: () -> Unit,
    titleContent: @Composable (String) -> Unit
) {
    val themeManager = LocalThemeManager.current
    val settingsManager = LocalSettingsManager.current
    val i18n = LocalI18n.current

    // Handed to MiddleItem and read in the actions row below, so the favorite button appears only
    // while this flag is set or the row is current.
    val hoveredState = remember {
        mutableStateOf(false)
    }
    // Keyed on the path, so breakable runs again only when the shown path changes rather than on
    // every recomposition.
    val displayPath by remember(entry.project.displayPath) {
        mutableStateOf(
            entry.project.displayPath.breakable()
        )
    }

    // Only the current row registers the hide shortcut, so the key acts on the selected project
    // alone and not on every visible row.
    if (current) {
        DisposableShortcutSubscription(Unit) {
            addShortcut(projectHide, true) {
                // HideProject builds an action from the settings manager and entry, and the
                // trailing call runs it when the shortcut fires.
                HideProject(settingsManager, entry)()
            }
        }
    }

    // Collected as state, so a theme switch recomposes the row and the icon choice below is made
    // again.
    val isDark by themeManager.isDarkTheme.collectAsState()

    // Prefer the icon matching the theme, then any project icon, then the icon of the default open item
    val iconUrl = when {
        isDark && entry.project.darkIconUrl.isNotEmpty() ->
            entry.project.darkIconUrl

        !isDark && entry.project.lightIconUrl.isNotEmpty() ->
            entry.project.lightIconUrl

        // Example: in dark theme with an empty darkIconUrl and a set lightIconUrl, the first two
        // branches fail and this one yields the light icon; if both URLs are empty, the default
        // open item's icon is used, else the first open item's, and with no open items iconUrl is
        // null.
        entry.project.lightIconUrl.isNotEmpty() -> entry.project.lightIconUrl
        entry.project.darkIconUrl.isNotEmpty() -> entry.project.darkIconUrl
        else ->
            (entry.openItems
                .firstOrNull { it.key == entry.defaultOpenItemKey }
                ?: entry.openItems.firstOrNull())
                ?.iconUrl
    }


    // The "Selected" test tag is attached only to the current row.
    MiddleItem(
        modifier = if (current) Modifier.testTag("Selected") else Modifier,
        onClick = onClick,
        selected = current,
        hoveredState = hoveredState,
        icon = {
            ImageFromDataUrl(
                iconUrl, i18n.tr("Project icon"),
                Modifier.size(it)
            )
        },
        title = {
            titleContent(entry.project.name)
        },
        actions = {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                if (hoveredState.value || current) {
                    // One lambda serves both the hotkey and the button, so both paths run the same
                    // favorite toggle.
                    val handleAddToFavoritesClick = {
                        AddToFavoritesClickAction(settingsManager, entry)()
                    }
                    // The tooltip text depends on the current favorite flag, so it offers the
                    // opposite of the present state.
                    val tooltipText = i18n.tr(
                        if (entry.project.favorite)
                            "Remove from favorites" else "Add to favorites"
                    )

                    // Nested inside the hover-or-current check, but bound only for the current
                    // row, so hovering another row does not capture the key.
                    if (current) {
                        HotkeyEffect(
                            hotkey = projectAddToFavorites,
                            action = handleAddToFavoritesClick
                        )
                    }

                    FavoriteIconButton(entry, current, tooltipText, handleAddToFavoritesClick)
                    // The spacer is added only with the button, so a hidden button leaves no gap
                    // before the menu.
                    Spacer(Modifier.width(.25.unit))
                }
                // Outside the hover check, so the menu shows on every row.
                ProjectMenu(entry)
            }
        },
        description = {
            ProjectDescription(
                text = displayPath,
                opening = opening
            )
        }
    )
}
