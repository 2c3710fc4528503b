/*
 * Replaces every Unicode letter in the prepared value with one box character, leaving digits,
 * spaces and punctuation.
 */
package com.jetbrains.toolbox.i18n

import name.kropp.kotlinx.gettext.I18n

internal class Abracadabrizer(localizer: I18n) : LocalizerImpl(localizer) {
  override fun internalPrepare(value: String): String = value.replace(Regex("\\p{L}"), "\u25AF")
}
