/*
 * Compose helpers that turn a past timestamp into localized relative text, tie keyboard shortcuts
 * to a composition's lifetime, and let text wrap anywhere by adding soft hyphens.
 */
package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import com.jetbrains.toolbox.demo.LocalApplicationWindow
import com.jetbrains.toolbox.demo.LocalI18n
import compose.Shortcut

@Composable
fun humanizedRelativeTime(timestamp: Long): String {
  val i18n = LocalI18n.current
  val currentTime = System.currentTimeMillis()
  val diffInSeconds = (currentTime - timestamp) / 1000

  // Buckets use fixed spans of 60 s, 1 h, 1 day, 7 days, 30 days and 365 days with truncating
  // division, so 9000 s gives 2 hours. A future timestamp yields a negative difference and lands
  // in the first case.
  return when {
    diffInSeconds < 60 -> i18n.tr("less than a minute")
    diffInSeconds < 3600 -> {
      val minutes = diffInSeconds / 60
      i18n.trn("a minute ago", "{0,number,integer} minutes ago", minutes, minutes)
    }
    diffInSeconds < 86400 -> {
      val hours = diffInSeconds / 3600
      i18n.trn("an hour ago", "{0,number,integer} hours ago", hours, hours)
    }
    diffInSeconds < 604800 -> {
      val days = diffInSeconds / 86400
      i18n.trn("a day ago", "{0,number,integer} days ago", days, days)
    }
    diffInSeconds < 2592000 -> {
      val weeks = diffInSeconds / 604800
      i18n.trn("a week ago", "{0,number,integer} weeks ago", weeks, weeks)
    }
    diffInSeconds < 31536000 -> {
      val months = diffInSeconds / 2592000
      i18n.trn("a month ago", "{0,number,integer} months ago", months, months)
    }
    else -> {
      val years = diffInSeconds / 31536000
      i18n.trn("a year ago", "{0,number,integer} years ago", years, years)
    }
  }
}

@Composable
fun DisposableShortcutSubscription(input: Any, block: ShortcutSubscriptionScope.() -> Unit) {
  val window = LocalApplicationWindow.current
  // When input changes, the old effect is disposed and its shortcuts are removed before block runs
  // again.
  DisposableEffect(key1 = input) {
    val shortcuts = ArrayList<Shortcut>()
    ShortcutSubscriptionScope(shortcuts, window).block()
    // release every shortcut subscribed in this scope
    onDispose {
      shortcuts.forEach { window.removeShortcut(it) }
    }
  }
}

/**
 * Appends U+00AD after every character, so "ab" becomes a, soft hyphen, b, soft hyphen.
 */
fun String.breakable() = fold(StringBuilder()) { acc, c ->
  acc.append(c).append('\u00AD')
}.toString()
