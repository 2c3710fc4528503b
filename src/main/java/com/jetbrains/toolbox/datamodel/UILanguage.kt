package com.jetbrains.toolbox.datamodel

import java.util.Locale
import java.util.ResourceBundle

/**
 * toString gives the language tag, which I18n.kt compares with the active locale's tag.
 */
enum class UILanguage(private val tag: String, val title: String, val locale: Locale = Locale.forLanguageTag(tag)) {
  DE("de", "Deutsch"),
  EN("en", "English"),
  ES_ES("es-ES", "Español"),
  FR("fr", "Français"),
  JA("ja", "日本語"),
  KO("ko", "한국어"),
  PT_BR("pt-BR", "Português (Brasil)"),
  RU("ru", "Русский"),
  ZH_CN("zh-CN", "简体中文"),
  /**
   * Locale.forLanguageTag cannot read "abracadabra" as a valid tag, which is longer than eight
   * letters, so the English locale is given explicitly.
   */
  ABRACADABRA("abracadabra", "Abracadabra", Locale.ENGLISH);

  /**
   * AWT's key names (shown in hotkeys) in this language; needs
   * `--add-opens java.desktop/sun.awt.resources=ALL-UNNAMED`.
   */
  fun lazyAwtResourceBundle(): ResourceBundle =
    ResourceBundle.getBundle("sun.awt.resources.awt", locale, java.awt.Toolkit::class.java.module)

  /**
   * For example, ES_ES prints as "es-ES".
   */
  override fun toString(): String = tag
}
