// Stand-in for the kotlinx-gettext library (name.kropp.kotlinx.gettext), which no registry here
// serves: reads a .po catalogue and translates with it, with only the members this program calls.
package name.kropp.kotlinx.gettext

import java.io.InputStream
import java.text.MessageFormat
import java.util.Locale

interface I18n {
  val locale: Locale
  fun tr(text: String): String
  fun tr(text: String, vararg args: Any?): String
  fun trn(text: String, plural: String, n: Int): String
  fun trn(text: String, plural: String, n: Long): String
  fun trn(text: String, plural: String, n: Int, vararg args: Any?): String
  fun trn(text: String, plural: String, n: Long, vararg args: Any?): String
  fun trc(context: String, text: String): String
  fun trc(context: String, text: String, vararg args: Any?): String
  fun trnc(context: String, text: String, plural: String, n: Int): String
  fun trnc(context: String, text: String, plural: String, n: Long): String
  fun trnc(context: String, text: String, plural: String, n: Int, vararg args: Any?): String
  fun trnc(context: String, text: String, plural: String, n: Long, vararg args: Any?): String
  fun marktr(text: String): String
}

/** Translations keyed by msgid, or by msgctxt + '\u0004' + msgid; plural entries hold every form. */
class Gettext private constructor(
  override val locale: Locale,
  private val messages: Map<String, List<String>>,
  private val pluralRule: (Long) -> Int,
) : I18n {

  private fun format(pattern: String, args: Array<out Any?>) =
    if (args.isEmpty()) pattern else MessageFormat(pattern, locale).format(args)

  private fun single(key: String, text: String) = messages[key]?.firstOrNull() ?: text

  private fun plural(key: String, text: String, plural: String, n: Long): String {
    val forms = messages[key] ?: return if (n == 1L) text else plural
    return forms.getOrNull(pluralRule(n))?.takeIf { it.isNotEmpty() } ?: if (n == 1L) text else plural
  }

  override fun tr(text: String) = single(text, text)
  override fun tr(text: String, vararg args: Any?) = format(tr(text), args)
  override fun trn(text: String, plural: String, n: Int) = plural(text, text, plural, n.toLong())
  override fun trn(text: String, plural: String, n: Long) = plural(text, text, plural, n)
  override fun trn(text: String, plural: String, n: Int, vararg args: Any?) = format(trn(text, plural, n), args)
  override fun trn(text: String, plural: String, n: Long, vararg args: Any?) = format(trn(text, plural, n), args)
  override fun trc(context: String, text: String) = single(context + CONTEXT_SEPARATOR + text, text)
  override fun trc(context: String, text: String, vararg args: Any?) = format(trc(context, text), args)
  override fun trnc(context: String, text: String, plural: String, n: Int) =
    plural(context + CONTEXT_SEPARATOR + text, text, plural, n.toLong())
  override fun trnc(context: String, text: String, plural: String, n: Long) =
    plural(context + CONTEXT_SEPARATOR + text, text, plural, n)
  override fun trnc(context: String, text: String, plural: String, n: Int, vararg args: Any?) =
    format(trnc(context, text, plural, n), args)
  override fun trnc(context: String, text: String, plural: String, n: Long, vararg args: Any?) =
    format(trnc(context, text, plural, n), args)
  override fun marktr(text: String) = text

  companion object {
    private const val CONTEXT_SEPARATOR = '\u0004'

    val fallback: Gettext = Gettext(Locale.ENGLISH, emptyMap()) { if (it == 1L) 0 else 1 }

    fun load(locale: Locale, input: InputStream): Gettext {
      val entries = parsePo(input.bufferedReader(Charsets.UTF_8).readText())
      val header = entries.firstOrNull { it.id.isEmpty() && it.context == null && it.strings.isNotEmpty() }
        ?.strings
        ?.get(0)
        .orEmpty()
      val rule = Regex("plural=([^;\\n]+)").find(header)?.groupValues?.get(1)?.let { PluralExpression(it) }
      val messages = entries
        .filter { it.id.isNotEmpty() && !it.fuzzy && it.strings.values.any { s -> s.isNotEmpty() } }
        .associate { e ->
          val key = if (e.context != null) e.context + CONTEXT_SEPARATOR + e.id else e.id
          key to (0..(e.strings.keys.maxOrNull() ?: 0)).map { e.strings[it].orEmpty() }
        }
      return Gettext(locale, messages) { n -> rule?.evaluate(n)?.toInt() ?: if (n == 1L) 0 else 1 }
    }

    private class Entry(
      var context: String? = null,
      var id: String = "",
      val strings: MutableMap<Int, String> = mutableMapOf(),
      var fuzzy: Boolean = false
    )

    /** Entries are separated by blank lines, as gettext's tools write them. */
    private fun parsePo(text: String): List<Entry> = text.split(Regex("\\r?\\n\\s*\\r?\\n")).map { block ->
      val entry = Entry()
      var append: (String) -> Unit = {}
      for (line in block.lines().map { it.trim() }) {
        when {
          line.startsWith("#,") -> entry.fuzzy = entry.fuzzy || "fuzzy" in line
          line.startsWith("#") || line.isEmpty() -> {}
          line.startsWith("\"") -> append(unquote(line))
          else -> {
            val keyword = line.substringBefore(' ')
            val value = unquote(line.substringAfter(' ').trim())
            append = when {
              keyword == "msgctxt" -> { entry.context = value; { entry.context += it } }
              keyword == "msgid" -> { entry.id = value; { entry.id += it } }
              keyword.startsWith("msgstr") -> {
                val index = keyword.substringAfter('[', "0]").removeSuffix("]").toInt()
                entry.strings[index] = value
                { entry.strings[index] += it }
              }
              else -> { {} }
            }
          }
        }
      }
      entry
    }

    private fun unquote(quoted: String): String {
      val s = quoted.removeSurrounding("\"")
      val out = StringBuilder()
      var i = 0
      while (i < s.length) {
        val c = s[i++]
        if (c != '\\' || i >= s.length) { out.append(c); continue }
        out.append(when (val e = s[i++]) { 'n' -> '\n'; 't' -> '\t'; 'r' -> '\r'; else -> e })
      }
      return out.toString()
    }
  }
}

/** Evaluates the C expression of a catalogue's Plural-Forms header for a given n. */
private class PluralExpression(source: String) {
  private val tokens = Regex("\\d+|n|&&|\\|\\||[=!<>]=|[-+*/%<>?:()!]").findAll(source).map { it.value }.toList()
  private var pos = 0
  private var n = 0L

  fun evaluate(value: Long): Long {
    n = value
    pos = 0
    return ternary()
  }

  private fun peek() = tokens.getOrNull(pos)
  private fun next() = tokens[pos++]

  private fun ternary(): Long {
    val condition = binary(0)
    if (peek() != "?") return condition
    next()
    val yes = ternary()
    next()
    val no = ternary()
    return if (condition != 0L) yes else no
  }

  private val levels = listOf(
    listOf("||"),
    listOf("&&"),
    listOf("==", "!="),
    listOf("<", ">", "<=", ">="),
    listOf("+", "-"),
    listOf("*", "/", "%"),
  )

  private fun binary(level: Int): Long {
    if (level == levels.size) return unary()
    var left = binary(level + 1)
    while (peek() in levels[level]) {
      val op = next()
      val right = binary(level + 1)
      left = when (op) {
        "||" -> flag(left != 0L || right != 0L)
        "&&" -> flag(left != 0L && right != 0L)
        "==" -> flag(left == right)
        "!=" -> flag(left != right)
        "<" -> flag(left < right)
        ">" -> flag(left > right)
        "<=" -> flag(left <= right)
        ">=" -> flag(left >= right)
        "+" -> left + right
        "-" -> left - right
        "*" -> left * right
        "/" -> left / right
        else -> left % right
      }
    }
    return left
  }

  private fun unary(): Long = when (val t = next()) {
    "!" -> flag(unary() == 0L)
    "(" -> ternary().also { next() }
    "n" -> n
    else -> t.toLong()
  }

  private fun flag(b: Boolean) = if (b) 1L else 0L
}
