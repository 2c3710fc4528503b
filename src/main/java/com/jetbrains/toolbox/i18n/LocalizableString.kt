package com.jetbrains.toolbox.i18n

/**
 * Defers localization to the moment the actual string text is needed. The value must still provide a
 * localization key for this to work.
 */
@JvmInline
value class LocalizableString(
  private val value: String,
) {
  /**
   * Reads the global i18n at call time, so a language switched after construction is respected.
   */
  fun toLocalizedString() = i18n.tr(value)

  companion object {
    // Empty uses the empty string as its key.
    val Empty = LocalizableString("")
  }
}
