package compose.components.decorations

import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import unnamed.SECONDARY_TEXT_COLOR

/** Text in the theme's secondary text colour. */
@Composable
fun SecondaryText(text: String, modifier: Modifier = Modifier, style: TextStyle = LocalTextStyle.current) =
    Text(text, modifier, SECONDARY_TEXT_COLOR.current, style = style)
