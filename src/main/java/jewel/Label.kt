/*
 * Form label text in the theme's body1 style, from a plain or an annotated string.
 */
package jewel

import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString

/** Body text of a form label. */
@Composable
fun Label(text: String, modifier: Modifier = Modifier) = Label(AnnotatedString(text), modifier)

/**
 * Takes an annotated string; inlineContent supplies composables for inline placeholders in the
 * text and is empty by default.
 */
@Composable
fun Label(
  text: AnnotatedString,
  modifier: Modifier = Modifier,
  inlineContent: Map<String, InlineTextContent> = emptyMap()
) {
  Text(text, modifier, style = MaterialTheme.typography.body1, inlineContent = inlineContent)
}
