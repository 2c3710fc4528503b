/*
 * Builds a clickable anchor that opens and closes a Material dropdown menu. Delimiter entries draw
 * as dividers, and every other item draws as a hoverable, clickable row. Open or closed lives in a
 * MutableState the caller may pass in, and the anchor toggle, dismissal, Escape and item clicks
 * all write to it. Effects copy that state into an optional blocking overlay taken from a
 * composition local, and hide the overlay when the dropdown leaves composition.
 */
package jewel

import androidx.compose.foundation.Indication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material.ContentAlpha
import androidx.compose.material.DropdownMenu
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalElevationOverlay
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.TabRowDefaults
import androidx.compose.material.Text
import androidx.compose.material.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerMoveFilter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import compose.components.decorations.keyboardActions
import compose.jewel.cursor
import unnamed.DIVIDER_COLOR
import unnamed.MENU_HOVER_BACKGROUND

/**
 * Dividers and item rows both use this padding, so they keep the same inset inside the menu.
 */
private val DefaultDropdownItemPadding = PaddingValues(horizontal = 2.unit, vertical = 1.unit)

/**
 * Wraps the text in a Text composable as the item's content; value is what onItemClick receives
 * when this item is chosen.
 */
fun <T> DropdownItem(
    text: String,
    value: T,
    enabled: Boolean = true,
    readOnly: Boolean = false
): DropdownItem<T> {
    // The content lambda runs inside the item's Row.
    return DropdownItem(value, enabled, readOnly, content = {
        Text(text)
    })
}

// TODO - Support keyboard navigation between the items
@Composable
fun <T> Dropdown(
    items: List<DropdownItem<T>>,
    onItemClick: (T) -> Unit,
    onClose: () -> Unit = {},
    onOpen: () -> Unit = {},
    modifier: Modifier = Modifier,
    dropdownMenuModifier: Modifier = Modifier,
    enabled: Boolean = true,
    expandedState: MutableState<Boolean> = remember { mutableStateOf(false) },
    anchorIndication: Indication? = ripple(bounded = false),
    anchor: @Composable () -> Unit
) {
    // May be null, in which case the two effects below change nothing.
    val blockingOverlayState = LocalBlockingOverlayState.current

    // Used for dismissal and Escape. An item click closes the menu by setting the state directly,
    // so onClose is not called in that case.
    fun handleClose() {
        expandedState.value = false
        onClose()
    }

    // Remembered against the state and both callbacks, so a new lambda is built when any of them
    // changes. It flips the state first and then reports the new value: closed to open calls
    // onOpen, open to closed calls onClose.
    val onClick = remember(expandedState, onOpen, onClose) {
        {
            expandedState.value = !expandedState.value
            if (expandedState.value) onOpen() else onClose()
        }
    }

    Box(
        modifier = modifier.clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = anchorIndication,
            enabled = enabled,
            role = Role.Button,
            onClick = onClick
        ).cursor(PointerIcon.Hand, enabled),
        contentAlignment = Alignment.Center
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // A disabled anchor always draws at ContentAlpha.disabled, whatever alpha surrounds
            // it.
            val contentAlpha = if (enabled) LocalContentAlpha.current else ContentAlpha.disabled
            CompositionLocalProvider(LocalContentAlpha provides contentAlpha, content = anchor)
        }

        // Only the menu's surface gets DropdownElevationOverlay; the anchor keeps the surrounding
        // overlay.
        CompositionLocalProvider(
            LocalElevationOverlay provides DropdownElevationOverlay
        ) {
            // TODO - Look into using DropdownPopup directly
            DropdownMenu(
                expanded = expandedState.value,
                onDismissRequest = { handleClose() },
                modifier = dropdownMenuModifier
                    .keyboardActions(
                        onEscape = { handleClose() }
                    ),
                offset = DpOffset(0.dp, 1.unit)
            ) {
                // The Delimiter check uses identity (===), so only that exact instance is drawn as
                // a divider.
                items.map { item ->
                    if (item === DropdownItem.Delimiter) {
                        TabRowDefaults.Divider(
                            modifier = Modifier.padding(DefaultDropdownItemPadding),
                            color = DIVIDER_COLOR.current
                        )
                    } else {
                        // Each row keeps its own hover flag, remembered by its position in the
                        // list.
                        var isHovered by remember { mutableStateOf(false) }

                        // Read-only and disabled items both lose the hover background, the hand
                        // cursor and clicking.
                        val finalEnabled = !item.readOnly && item.enabled
                        val backgroundColor =
                            if (isHovered && finalEnabled) MENU_HOVER_BACKGROUND.current else Color.Transparent

                        // The enter and exit handlers return false, so they do not consume pointer
                        // events and the click handler still gets them.
                        Row(
                            modifier = Modifier
                                .pointerMoveFilter(
                                    onEnter = {
                                        isHovered = true
                                        false
                                    },
                                    onExit = {
                                        isHovered = false
                                        false
                                    }
                                )
                                .background(backgroundColor)
                                .cursor(PointerIcon.Hand, finalEnabled)
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = NoIndication,
                                    enabled = finalEnabled,
                                    onClick = {
                                        expandedState.value = false
                                        onItemClick(item.value)
                                    }
                                )
                                .fillMaxWidth()
                                .sizeIn(minWidth = 160.dp, minHeight = 4.unit, maxWidth = 280.dp)
                                .padding(DefaultDropdownItemPadding),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            CompositionLocalProvider(
                                LocalContentAlpha provides when {
                                    // The order of these cases matters. A read-only item gets 0.74
                                    // even if it is also disabled, an enabled item gets 1, and a
                                    // disabled item gets 0.38.
                                    item.readOnly -> .74f
                                    item.enabled -> 1f
                                    else -> 0.38f
                                },
                                LocalTextStyle provides MaterialTheme.typography.body1
                            ) {
                                // The Row's scope is passed through, so item content can use row
                                // modifiers such as weight.
                                item.content(this)
                            }
                        }
                    }
                }
            }
        }
    }

    // Runs again each time the open state changes, so the overlay is displayed exactly while the
    // menu is open.
    LaunchedEffect(expandedState.value) {
        blockingOverlayState?.isDisplayed = expandedState.value
    }

    // Keyed on Unit, so this is set up once. When the dropdown leaves composition it hides the
    // overlay, even if the menu was still open then.
    DisposableEffect(Unit) {
        onDispose {
            blockingOverlayState?.isDisplayed = false
        }
    }
}
