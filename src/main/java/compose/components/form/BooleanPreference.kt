/*
 * Renders a boolean form field: a checkbox beside a clickable label, with an optional help icon
 * inlined after the label text and an optional description below. Both the checkbox and the label
 * report the new value through onChange.
 */
package compose.components.form

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.Checkbox
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.sp

import compose.components.decorations.AlignableByBaseline

import jewel.Label
import jewel.NoIndication
import jewel.unit

/**
 * A form field for boolean values. The text and a checkbox
 * are arranged in a row, with the description below.
 *
 * @param onChange A callback to be called when the checkbox value changes.
 */
@Composable
fun BooleanPreference(
    text: String,
    value: Boolean,
    onChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    toggleModifier: Modifier = Modifier,
    paddings: PaddingValues = defaultFieldPaddings,
    helpDescription: String? = null,
    helpContent: (@Composable () -> Unit)? = null,
    description: (@Composable ColumnScope.() -> Unit)? = null,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val inlineContent = remember {
        // The placeholder is one unit wider than the icon to make room for the one-unit Spacer
        // drawn before it.
        val helpIconSizeWithPadding = contextHelpImageSize + 1.unit
        mutableStateMapOf(
            "help" to InlineTextContent(
                Placeholder(helpIconSizeWithPadding.sp, contextHelpImageSize.sp, PlaceholderVerticalAlign.TextCenter),
            ) {
                if (helpContent != null) {
                    Row {
                        Spacer(Modifier.width(1.unit))
                        // A null helpDescription is passed on as an empty string.
                        ContextHelp(helpDescription ?: "", size = contextHelpSize, content = { helpContent() })
                    }
                }
            }
        )
    }
    val labelContent = buildAnnotatedString {
        append(text)
        if (helpContent != null) {
            // This key must match the "help" key in inlineContent, or the icon is not drawn.
            appendInlineContent("help")
        }
    }
    Field(
        modifier, paddings, description = description?.let { { Column(Modifier.padding(start = 4.unit)) { it() } } }
    ) {
        Row {
            // The label uses alignByBaseline, so this wrapper lets the checkbox share the row's
            // baseline with it.
            AlignableByBaseline {
                Checkbox(value, onChange, toggleModifier)
            }

            Spacer(Modifier.width(1.unit))

            // The value is inverted at click time, so true sends onChange(false); keying on both
            // inputs keeps the lambda from holding a stale value.
            val handleClick = remember(onChange, value) { { onChange(!value) } }
            // Clicking the label toggles like the checkbox, with a hand cursor and no visual
            // indication.
            Label(
                labelContent,
                Modifier.clickable(
                    interactionSource = interactionSource,
                    indication = NoIndication,
                    onClick = handleClick,
                ).pointerHoverIcon(PointerIcon.Hand).alignByBaseline(),
                inlineContent = inlineContent,
            )
        }
    }
}
