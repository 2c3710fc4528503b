/*
 * A sealed I18n extension that adds lookup, placeholder, date and deferred-string operations;
 * implementers must share this package and module.
 */
package com.jetbrains.toolbox.i18n

import name.kropp.kotlinx.gettext.I18n

sealed interface Localizer : I18n {

  fun lookup(text: String, translations: Map<String, String>): String

  fun tra(text: String, vararg parameters: Pair<String, String>): String

  fun trd(date: String): String

  fun trl(text: String): LocalizableString
}
