/*
 * Wraps an I18n instance behind the Localizer interface. Each String-returning method forwards its
 * arguments unchanged to the matching I18n method, then passes the result through internalPrepare.
 * That hook returns the value as is unless a subclass overrides it, so subclasses can adjust every
 * translated string in one place. trl returns its LocalizableString straight from I18n and skips
 * the hook.
 */
package com.jetbrains.toolbox.i18n

import kotlin.Pair
import name.kropp.kotlinx.gettext.I18n
import java.util.Locale

open class LocalizerImpl(private val localizer: I18n) : Localizer {

  /**
   * Copied from the wrapped localizer once, when the object is built, and not read again on later
   * access.
   */
  override val locale: Locale = localizer.locale

  override fun tr(text: String): String {
    return internalPrepare(localizer.tr(text))
  }

  override fun tr(text: String, vararg args: Any?): String {
    // The spread operator passes the caller's arguments on as separate varargs, so I18n does not
    // get them nested as one array argument.
    return internalPrepare(localizer.tr(text, *args))
  }

  override fun trn(text: String, plural: String, n: Int): String {
    return internalPrepare(localizer.trn(text, plural, n))
  }

  /**
   * Kept apart from the Int overload so a Long count reaches the Long variant of I18n.trn.
   */
  override fun trn(text: String, plural: String, n: Long): String {
    return internalPrepare(localizer.trn(text, plural, n))
  }

  override fun trn(text: String, plural: String, n: Int, vararg args: Any?): String {
    return internalPrepare(localizer.trn(text, plural, n, *args))
  }

  override fun trn(text: String, plural: String, n: Long, vararg args: Any?): String {
    return internalPrepare(localizer.trn(text, plural, n, *args))
  }

  override fun trc(context: String, text: String): String {
    return internalPrepare(localizer.trc(context, text))
  }

  override fun trc(context: String, text: String, vararg args: Any?): String {
    return internalPrepare(localizer.trc(context, text, *args))
  }

  override fun trnc(context: String, text: String, plural: String, n: Int): String {
    return internalPrepare(localizer.trnc(context, text, plural, n))
  }

  override fun trnc(context: String, text: String, plural: String, n: Long): String {
    return internalPrepare(localizer.trnc(context, text, plural, n))
  }

  override fun trnc(context: String, text: String, plural: String, n: Int, vararg args: Any?): String {
    return internalPrepare(localizer.trnc(context, text, plural, n, *args))
  }

  override fun trnc(context: String, text: String, plural: String, n: Long, vararg args: Any?): String {
    return internalPrepare(localizer.trnc(context, text, plural, n, *args))
  }

  override fun marktr(text: String): String {
    return internalPrepare(localizer.marktr(text))
  }

  override fun lookup(text: String, translations: Map<String, String>): String {
    return internalPrepare(localizer.lookup(text, translations))
  }

  override fun tra(text: String, vararg parameters: Pair<String, String>): String {
    return internalPrepare(localizer.tra(text, *parameters))
  }

  override fun trd(date: String): String {
    return internalPrepare(localizer.trd(date))
  }

  /**
   * Only trl returns a LocalizableString rather than a String, so it bypasses internalPrepare.
   */
  override fun trl(text: String): LocalizableString {
    return localizer.trl(text)
  }

  /**
   * Identity by default. Overriding it changes the output of every String-returning method above.
   */
  protected open fun internalPrepare(value: String): String = value
}
