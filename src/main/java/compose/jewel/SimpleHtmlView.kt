/*
 * Parses a small HTML string into styled paragraphs and draws them in a column. The parser walks
 * the string token by token with one regex. It fills an annotated-string builder and keeps a stack
 * of open inline styles and a stack of open lists. Each block-level tag flushes the builder into a
 * block holding the text, the current heading level and the list depth. The view then picks a
 * typography style from the heading level and indents by the depth. The parse is remembered, so it
 * runs again only when the HTML or the link colour changes.
 */
package compose.jewel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.jetbrains.toolbox.demo.LocalOsIntegration
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import jewel.unit

/**
 * Shows simple HTML (p, br, b/strong, i/em, a href, ul/ol/li, h1-h4) as styled paragraphs; other
 * tags are dropped and their text kept. A click on a link passes its address to [onLinkClick].
 */
@Composable
fun SimpleHtmlView(
  html: String,
  modifier: Modifier = Modifier,
  onLinkClick: (String) -> Unit = LocalOsIntegration.current::openUrl
) {
  // The remembered parse captures this state rather than the callback itself, so a new onLinkClick
  // takes effect without parsing again.
  val click = rememberUpdatedState(onLinkClick)
  val linkColor = MaterialTheme.colors.primary
  // The link colour is built into the link annotations, so it must be a key next to the HTML.
  val blocks = remember(html, linkColor) { parseHtml(html, linkColor) { click.value(it) } }
  val typography = MaterialTheme.typography
  Column(modifier, verticalArrangement = Arrangement.spacedBy(1.unit)) {
    blocks.forEach { block ->
      val style = when (block.heading) {
        1 -> typography.h5
        2 -> typography.h6
        3 -> typography.subtitle1.copy(fontWeight = FontWeight.Bold)
        4 -> typography.subtitle2
        else -> typography.body1
      }
      // The depth is the number of open lists, so an item of a list inside a list (depth 2) is
      // indented by 4 units.
      Text(block.text, Modifier.padding(start = (2 * block.depth).unit), style = style)
    }
  }
}

/**
 * One paragraph of output. A heading of 0 means no heading, and depth is the list count at the
 * moment the paragraph was flushed.
 */
private class HtmlBlock(val text: AnnotatedString, val heading: Int, val depth: Int)

/**
 * Matches, in order: a comment, a tag (groups: slash, name, attributes), a run of text, or a lone
 * '<'. Only the tag alternative fills the groups, so text and stray '<' produce an empty tag name.
 */
private val TOKEN = Regex("<!--.*?-->|<(/?)([a-zA-Z][a-zA-Z0-9]*)([^>]*)>|[^<]+|<", RegexOption.DOT_MATCHES_ALL)
/**
 * Accepts double-quoted, single-quoted or bare values; exactly one of the three groups is filled
 * on a match.
 */
private val HREF = Regex("""href\s*=\s*(?:"([^"]*)"|'([^']*)'|([^\s>]+))""", RegexOption.IGNORE_CASE)
/**
 * Matches hexadecimal, decimal and named character references; each must end with ';'.
 */
private val ENTITY = Regex("&(#x[0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);")
private val NAMED_ENTITIES = mapOf(
  "amp" to "&",
  "lt" to "<",
  "gt" to ">",
  "quot" to "\"",
  "apos" to "'",
  "nbsp" to "\u00A0",
  "mdash" to "—",
  "ndash" to "–",
  "hellip" to "…",
  "copy" to "©",
  "reg" to "®",
  "trade" to "™"
)
/**
 * Collapses whitespace runs so that source line breaks and indentation read as single spaces.
 */
private val SPACES = Regex("\\s+")
/**
 * Text is dropped while any of these is open; nesting is counted.
 */
private val HIDDEN = setOf("head", "title", "style", "script")

/**
 * An unknown name or an unparsable number leaves the reference as written, so "&foo;" stays
 * "&foo;" while "&amp;" becomes "&".
 */
private fun decodeEntities(text: String) = ENTITY.replace(text) { m ->
  val name = m.groupValues[1]
  when {
    // The prefix test ignores case, so "#X" is read as hexadecimal as well.
    name.startsWith("#x", true) -> name.substring(2).toIntOrNull(16)?.let { String(Character.toChars(it)) }
    name.startsWith("#") -> name.substring(1).toIntOrNull()?.let { String(Character.toChars(it)) }
    else -> NAMED_ENTITIES[name]
  } ?: m.value
}

private fun parseHtml(html: String, linkColor: Color, onLinkClick: (String) -> Unit): List<HtmlBlock> {
  val blocks = mutableListOf<HtmlBlock>()
  // Open inline tags with what they push; a new paragraph pushes them again so they carry over.
  val inline = mutableListOf<Pair<String, Any>>()
  val lists = mutableListOf<Int>() // per open list: 0 for ul, else the next number of an ol
  // Every block flushed while this is set takes this level; 0 means plain text.
  var heading = 0
  // Depth of open hidden tags; text is shown only at 0.
  var hidden = 0
  var builder = AnnotatedString.Builder()
  // True at the start of a paragraph or after a line break or space, so leading whitespace there
  // is trimmed.
  var atLineStart = true
  // With "<p> a </p>", the text " a " is appended as "a ". The trailing space sets atLineStart, so
  // a following " b" loses its space and no double space appears.
  fun append(text: String) {
    val shown = if (atLineStart) text.trimStart() else text
    if (shown.isNotEmpty()) atLineStart = shown.last() == ' ' || shown.last() == '\n'
    builder.append(shown)
  }
  // The inline stack mixes links and span styles; each kind needs its own builder call.
  fun AnnotatedString.Builder.push(style: Any) =
    if (style is LinkAnnotation) pushLink(style) else pushStyle(style as SpanStyle)
  // Blank text makes no block, so back-to-back block tags leave no empty paragraphs. The new
  // builder re-pushes the open inline styles, so a <b> that spans a <p> keeps its bold.
  fun flush() {
    val text = builder.toAnnotatedString()
    if (text.isNotBlank()) blocks += HtmlBlock(text, heading, lists.size)
    builder = AnnotatedString.Builder().apply { inline.forEach { push(it.second) } }
    atLineStart = true
  }
  for (token in TOKEN.findAll(html)) {
    // For non-tag matches all three groups are empty strings.
    val (slash, rawTag, attributes) = token.destructured
    val tag = rawTag.lowercase()
    val closing = slash.isNotEmpty()
    when {
      // Comments produce nothing, hidden or not.
      token.value.startsWith("<!--") -> {}
      // Whitespace is collapsed before entities are decoded, so a written &nbsp; survives as a
      // non-breaking space.
      tag.isEmpty() -> if (hidden == 0) append(decodeEntities(token.value.replace(SPACES, " ")))
      // Clamped so that a stray closing tag cannot push the count below zero.
      tag in HIDDEN -> hidden = (hidden + if (closing) -1 else 1).coerceAtLeast(0)
      // A line break stays inside the current block rather than starting a new one.
      tag == "br" -> {
        builder.append('\n')
        atLineStart = true
      }
      // Closing pops the latest matching entry and everything above it, then re-pushes the ones
      // above. With the stack [b, i], closing b pops 2, removes b and re-pushes i, so badly nested
      // tags still close cleanly. A close with no open match is ignored.
      tag in setOf("b", "strong", "i", "em", "a") -> if (closing) {
        val index = inline.indexOfLast { it.first == tag }
        if (index >= 0) {
          repeat(inline.size - index) { builder.pop() }
          inline.removeAt(index)
          inline.drop(index).forEach { builder.push(it.second) }
        }
      } else {
        // For a link, the address is the first non-empty href group, entity-decoded. Without an
        // href an empty style is pushed, so the matching close still has an entry to pop.
        val style: Any = when (tag) {
          "a" -> HREF.find(attributes)?.groupValues?.drop(1)?.firstOrNull { it.isNotEmpty() }
            ?.let(::decodeEntities)?.let { url ->
              LinkAnnotation.Url(
                url,
                TextLinkStyles(
                  SpanStyle(linkColor),
                  hoveredStyle = SpanStyle(textDecoration = TextDecoration.Underline)
                )
              ) { onLinkClick(url) }
            } ?: SpanStyle()
          "i", "em" -> SpanStyle(fontStyle = FontStyle.Italic)
          else -> SpanStyle(fontWeight = FontWeight.Bold)
        }
        // Recorded so that flush and out-of-order closes can push it again.
        inline += tag to style
        builder.push(style)
      }
      // The flush comes before the depth changes, so text before the list keeps the outer depth.
      tag == "ul" || tag == "ol" -> {
        flush()
        if (closing) lists.removeLastOrNull() else lists += if (tag == "ol") 1 else 0
      }
      // An opening li starts a new paragraph with a marker. In an ol the first item gets "1. " and
      // leaves 2 for the next; a ul, or no open list, gives a bullet.
      tag == "li" -> {
        flush()
        if (!closing) {
          val number = lists.lastOrNull() ?: 0
          if (number > 0) lists[lists.size - 1] = number + 1
          append(if (number > 0) "$number. " else "• ")
        }
      }
      // Flushing before the level changes gives the heading's own text its level when the closing
      // tag flushes it.
      tag.length == 2 && tag[0] == 'h' && tag[1] in '1'..'4' -> {
        flush()
        heading = if (closing) 0 else tag[1] - '0'
      }
      // These tags only split paragraphs; h5 and h6 render as body text.
      tag in setOf("p", "div", "tr", "table", "blockquote", "pre", "hr", "h5", "h6") -> flush()
    }
  }
  // Emits any text left after the last block tag.
  flush()
  return blocks
}
