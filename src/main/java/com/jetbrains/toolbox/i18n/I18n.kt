/*
 * Holds the active Localizer in a StateFlow that starts with English and is replaced by
 * setupLanguage, which also points AWT key names at the chosen language. Localizers are built from
 * po files on the context class loader. Extension functions on I18n add placeholder substitution,
 * per-tag lookup, date formatting and deferred strings.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.datamodel.UILanguage
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import name.kropp.kotlinx.gettext.Gettext
import name.kropp.kotlinx.gettext.I18n
import org.tinylog.kotlin.Logger
import sun.awt.AWTAccessor

private val DEFAULT_LOCALE = Locale.ENGLISH

/**
 * Loads po/<language tag>.po and closes the stream after parsing; a missing resource yields
 * Gettext.fallback rather than an error.
 */
private fun createLocalizer(locale: Locale) = Thread.currentThread().contextClassLoader.getResourceAsStream(
  "po/${locale.toLanguageTag()}.po")?.use {
    Gettext.load(locale, it)
  } ?: Gettext.fallback

/**
 * Any Throwable while building the English localizer is caught, and the fallback localizer is used
 * instead.
 */
private val _i18n: MutableStateFlow<Localizer> =
  MutableStateFlow(
    try {
      LocalizerImpl(createLocalizer(DEFAULT_LOCALE))
    }
    catch (_: Throwable) {
      i18nFallback
    }
  )

val i18n: Localizer get() = currentI18n.value

val i18nFallback: Localizer get() = LocalizerImpl(Gettext.fallback)

val currentI18n: StateFlow<Localizer> = _i18n.asStateFlow()

/**
 * Keys are UILanguage.toString() values, but trd looks them up by locale.toLanguageTag(), so a
 * pattern is used only when the two strings match exactly.
 */
private val localesToDateFormats = mapOf(
  UILanguage.DE.toString() to "dd.MM.yy",
  UILanguage.EN.toString() to "yyyy-MM-dd",
  UILanguage.ES_ES.toString() to "d/M/yy",
  UILanguage.FR.toString() to "dd/MM/y",
  UILanguage.JA.toString() to "y/MM/dd",
  UILanguage.KO.toString() to "yy. M. d.",
  UILanguage.PT_BR.toString() to "dd/MM/y",
  UILanguage.RU.toString() to "dd.MM.y",
  UILanguage.ZH_CN.toString() to "y/M/d",
)

private fun trySettingHotkeysNames(language: UILanguage) {
  if (OS.isMac) return
  try {
    val resources = language.lazyAwtResourceBundle()
    AWTAccessor.getToolkitAccessor().setPlatformResources(resources)
  } catch (t: Throwable) {
    Logger.error(t, "Hotkeys names aren't set to $language: ${t.message}")
  }
}

/**
 * Failures in either step are only logged; a failed build leaves the previous value in _i18n, so
 * collectors of currentI18n see no change.
 */
fun setupLanguage(language: UILanguage) {
  trySettingHotkeysNames(language)

  try {
    _i18n.value = createLocalizer(language.locale).let {
      if (language == UILanguage.ABRACADABRA) {
        Abracadabrizer(it)
      } else {
        LocalizerImpl(it)
      }
    }
  } catch (t: Throwable) {
    Logger.error(t, "Locale $language not set: ${t.message}")
  }
}

internal fun I18n.lookup(text: String, translations: Map<String, String>): String {
  val tag = locale.toLanguageTag()
  return translations.getOrDefault(tag, text)
}

/**
 * Each {{name}} in the translation is replaced in parameter order, so "Install {{tool}}" with
 * "tool" to "X" becomes "Install X"; unmatched placeholders stay as written.
 */
internal fun I18n.tra(text: String, vararg parameters: Pair<String, String>): String {
  var translatedText = tr(text)
  parameters.forEach { p ->
    if (translatedText.contains("{{${p.first}}}")) {
      translatedText = translatedText.replace("{{${p.first}}}", p.second)
    }
  }

  return translatedText
}

fun I18n.trd(date: Instant): String {
  val languageTag = locale.toLanguageTag()
  if (languageTag in localesToDateFormats) {
    // Uses the machine's offset at the current moment, and tags without a pattern get ISO-8601
    // Instant text instead.
    val localMachineOffset: ZoneOffset = OffsetDateTime.now().getOffset()
    val localDateTime = LocalDateTime.ofInstant(date, localMachineOffset)
    val fmtPattern = localesToDateFormats[languageTag]
    val fmt = DateTimeFormatter.ofPattern(fmtPattern)
    return fmt.withLocale(locale).localizedBy(locale).format(localDateTime)
  }
  return date.toString()
}

/**
 * Parses the string as an ISO instant only for supported tags; other locales get the input back
 * unchanged.
 */
internal fun I18n.trd(date: String): String {
  val languageTag = locale.toLanguageTag()
  return if (languageTag in localesToDateFormats) {
    trd(Instant.parse(date))
  } else {
    date
  }
}

/**
 * Wraps the text without translating it; translation happens in toLocalizedString.
 */
internal fun I18n.trl(text: String) = LocalizableString(text)
