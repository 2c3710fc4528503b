/*
 * Buttons and icons in the app's style, built on Material. Button maps the isDefault and
 * isDangerous flags to a filled or outlined Material button and its colours. Icon applies a size,
 * with a default. IconButton draws a square hit area whose background follows the hover state of
 * its own interaction source. Colours come from MaterialTheme and from the DIVIDER_COLOR and
 * MENU_HOVER_BACKGROUND composition locals, which JewelTheme provides.
 */
package jewel

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import compose.jewel.TextTooltip
import compose.jewel.cursor
import unnamed.DIVIDER_COLOR
import unnamed.MENU_HOVER_BACKGROUND
import androidx.compose.material.Button as MaterialButton
import androidx.compose.material.Icon as MaterialIcon

/**
 * Shared by the filled and outlined variants, so both kinds of button get the same padding.
 */
private val ButtonPadding = PaddingValues(horizontal = 2.unit, vertical = 0.5.unit)

/** A push button: filled in the accent colour when [isDefault], outlined otherwise; red when [isDangerous]. */
@Composable
fun Button(
  text: String,
  onClick: () -> Unit,
  enabled: Boolean = true,
  isDefault: Boolean = false,
  isDangerous: Boolean = false
) {
  val colors = MaterialTheme.colors
  val modifier = Modifier.cursor(PointerIcon.Hand, enabled)
  if (isDefault) {
    // Filled variant: dangerous gives error with onError text, otherwise primary with onPrimary;
    // elevation = null leaves it flat.
    val background = if (isDangerous) colors.error else colors.primary
    MaterialButton(
      onClick, modifier, enabled, elevation = null, contentPadding = ButtonPadding,
      colors = ButtonDefaults.buttonColors(background, if (isDangerous) colors.onError else colors.onPrimary),
    ) { Text(text) }
  } else {
    // Outlined variant: the border takes the error colour only for an enabled dangerous button,
    // and the divider colour otherwise; the content colour is error for any dangerous button.
    OutlinedButton(
      onClick, modifier, enabled, contentPadding = ButtonPadding,
      border = BorderStroke(1.dp, if (isDangerous && enabled) colors.error else DIVIDER_COLOR.current),
      colors = ButtonDefaults.outlinedButtonColors(contentColor = if (isDangerous) colors.error else colors.onSurface),
    ) { Text(text) }
  }
}

/** [icon] at [size], tinted with the content colour. */
@Composable
fun Icon(icon: ImageVector, contentDescription: String, modifier: Modifier = Modifier, size: Dp = 2.unit) {
  // size is chained after the caller's modifier; when no size is given, it is 2.unit.
  MaterialIcon(icon, contentDescription, modifier.size(size))
}

/** A square icon button with a hover background, described by [tooltip]; [tooltipContent] shows it by default. */
@Composable
fun IconButton(
  icon: ImageVector, iconSize: Dp, buttonSize: Dp, tooltip: String, onClick: () -> Unit,
  tooltipContent: @Composable () -> Unit = { TextTooltip(tooltip) },
) {
  TooltipArea(tooltipContent) {
    // Remembered so the same source, and with it the hover state, survives recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // clickable gets a null indication, so the hover background is the only feedback; clip keeps
    // that background inside the small shape; tooltip doubles as the icon's content description.
    Box(
      Modifier.size(buttonSize).clip(MaterialTheme.shapes.small)
        .background(if (hovered) MENU_HOVER_BACKGROUND.current else Color.Transparent)
        .clickable(interactionSource, null, onClick = onClick).cursor(PointerIcon.Hand),
      contentAlignment = Alignment.Center,
    ) { Icon(icon, tooltip, size = iconSize) }
  }
}
