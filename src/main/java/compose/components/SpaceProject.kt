/*
 * Composables for project list rows. SpaceProject fills MiddleItem's slots from the entry's
 * project. ProjectDescription stacks two texts whose opacities animate in opposite directions when
 * the opening flag changes.
 */
package compose.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.i18n.Localizer
import compose.components.decorations.defaultTween
import compose.components.layout.ItemTitle
import compose.components.layout.MiddleItem
import unnamed.breakable

// One project row: avatar, name, clone menu and the project's display path.
@Composable
public fun SpaceProject(entry: ApplicationManagerModelProjectEntry, current: Boolean, isAlreadyCloned: Boolean, onClick: (() -> Unit)? = null) {
  // Remembered so hover survives recomposition; MiddleItem gets the state object itself, so it can
  // both read and set it.
  val isHovered: MutableState<Boolean> = remember { mutableStateOf(false) }
  // remember has no key, so breakable() runs only on first composition and later recompositions
  // reuse the stored string.
  val displayPath: String by remember { mutableStateOf(entry.project.displayPath.breakable()) }
  // The avatar content joins the name with the raw displayPath, so two projects with the same name
  // still pass Avatar different content strings.
  MiddleItem(
    title = { ItemTitle(title = entry.project.name, isBig = false) },
    onClick = onClick,
    selected = current,
    hoveredState = isHovered,
    icon = { size ->
      Avatar(
        text = entry.project.name,
        content = entry.project.name + entry.project.displayPath,
        size = size,
        shape = MaterialTheme.shapes.small
      )
    },
    actions = { CloneMenu(entry.project, isAlreadyCloned) },
    description = { Text(displayPath) }
  )
}

// Cross-fades between the given text and the "Opening…" label.
@Composable
internal fun ProjectDescription(text: String, opening: Boolean) {
  val i18n: Localizer = LocalI18n.current
  // With opening true, the text goes from 1 to 0 while the label goes from 0 to 1; both use the
  // same tween, so they move in step.
  val textAlphaState by animateFloatAsState(if (opening) 0.0f else 1.0f, defaultTween())
  val openingAlphaState by animateFloatAsState(if (opening) 1.0f else 0.0f, defaultTween())
  // Box stacks both Texts in one spot, so only their alpha decides which one is visible.
  Box {
    Text(text, Modifier.alpha(textAlphaState))
    Text(i18n.tr("Opening\u2026"), Modifier.alpha(openingAlphaState))
  }
}
