// Stand-in for IntelliJ's NameUtil name matcher, which no registry here serves: only the members
// this program calls. A pattern matches a name when its letters appear in order, each run of them
// either going on from the previous letter or starting a word (camel hump, or after a separator);
// a leading '*' lets the first run start anywhere.
package com.intellij.psi.codeStyle

object NameUtil {
  enum class MatchingCaseSensitivity { NONE, FIRST_LETTER, ALL }

  fun buildMatcher(pattern: String, sensitivity: MatchingCaseSensitivity): Matcher = Matcher(pattern, sensitivity)

  class Matcher(pattern: String, private val sensitivity: MatchingCaseSensitivity) {
    private val anywhere = pattern.startsWith("*")
    private val pattern = pattern.trimStart('*').filterNot { it == ' ' }

    fun matches(name: String): Boolean = matchingDegree(name) > Int.MIN_VALUE

    /** Higher is better; [Int.MIN_VALUE] when the name does not match. */
    fun matchingDegree(name: String): Int = best(name, 0, 0, false, HashMap()) ?: Int.MIN_VALUE

    private fun isWordStart(name: String, i: Int) =
      i == 0 || !name[i - 1].isLetterOrDigit() || (name[i].isUpperCase() && !name[i - 1].isUpperCase()) ||
        (name[i].isDigit() != name[i - 1].isDigit())

    private fun same(p: Char, c: Char, index: Int) = when (sensitivity) {
      MatchingCaseSensitivity.ALL -> p == c
      MatchingCaseSensitivity.FIRST_LETTER -> if (index == 0) p == c else p.equals(c, ignoreCase = true)
      MatchingCaseSensitivity.NONE -> p.equals(c, ignoreCase = true)
    }

    /** Best score for pattern[p..] against name[from..]; `continuing` when name[from-1] matched pattern[p-1]. */
    private fun best(name: String, p: Int, from: Int, continuing: Boolean, memo: HashMap<Int, Int?>): Int? {
      if (p == pattern.length) return 0
      val key = (p * (name.length + 1) + from) * 2 + (if (continuing) 1 else 0)
      if (key in memo) return memo[key]
      var result: Int? = null
      for (i in from until name.length) {
        val allowed = (continuing && i == from) || isWordStart(name, i) || (p == 0 && anywhere)
        if (!allowed || !same(pattern[p], name[i], p)) {
          if (p == 0 && !anywhere && i == 0) break
          continue
        }
        val rest = best(name, p + 1, i + 1, true, memo) ?: continue
        val score = rest + 1 + (if (continuing && i == from) 2 else 0) + (if (isWordStart(name, i)) 3 else 0) +
          (if (i == 0) 10 else 0) - (if (p == 0) i.coerceAtMost(10) else 0)
        if (result == null || score > result) result = score
      }
      memo[key] = result
      return result
    }
  }
}
