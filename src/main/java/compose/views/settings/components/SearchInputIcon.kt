/*
 * Draws a search icon button, labelled with the localized "Search", whose click hands the activate
 * callback to searchInputClick.
 */
package compose.views.settings.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.Localizer

import jewel.IconButton
import jewel.unit
import jewel.icons.Icon
import jewel.icons.icon.Search

@Composable
internal fun SearchInputIcon(i18n: Localizer, activate: (Boolean, FusEnums.UIGenerator) -> Unit) {
    // The click lambda is remembered per activate, so recompositions reuse it until another
    // callback is passed.
    IconButton(
        Icon.Search,
        2.unit,
        3.unit,
        i18n.tr("Search"),
        remember(activate) { { searchInputClick(activate) } }
    )
}
