/*
 * Lays out a settings field as a padded, full-width column: an optional label and a small gap,
 * then a vertically centred row with the main content and an optional second part, then an
 * optional description. Collapsible section headers use the same defaultFieldPaddings, so their
 * text lines up horizontally with the fields.
 */
package compose.components.form

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import jewel.unit
import unnamed.APP_HORIZONTAL_PADDING

/**
 * The horizontal padding matches the app's side padding, with 1 unit above and below.
 */
val defaultFieldPaddings = PaddingValues(horizontal = APP_HORIZONTAL_PADDING, vertical = 1.unit)

/** The same number of sp as this has dp, for text placeholders sized like icons. */
val Dp.sp: TextUnit get() = value.sp

/**
 * A settings row: [label] above, then one line of [content] followed by [row2], then [description].
 */
@Composable
fun Field(
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = defaultFieldPaddings,
    label: (@Composable () -> Unit)? = null,
    description: (@Composable () -> Unit)? = null,
    row2: (@Composable RowScope.() -> Unit)? = null,
    content: @Composable RowScope.() -> Unit,
) {
    Column(modifier.fillMaxWidth().padding(paddingValues)) {
        if (label != null) {
            label()
            // The half-unit gap appears only when there is a label.
            Spacer(Modifier.height(0.5.unit))
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            content()
            if (row2 != null) {
                // The 1-unit gap between content and row2 is left out when there is no row2.
                Spacer(Modifier.width(1.unit))
                row2()
            }
        }
        description?.invoke()
    }
}
