package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.datamodel.UILanguage
import java.awt.Toolkit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class I18nTest {
  @AfterTest
  fun resetLanguage() = setupLanguage(UILanguage.EN)

  @Test
  fun `setupLanguage switches the localizer to the language's catalogue`() {
    setupLanguage(UILanguage.RU)

    assertEquals("Язык:", i18n.tr("Language:"))
    assertEquals("Открыть", i18n.trc("menu", "Open"))
    assertEquals("Open", i18n.tr("Open"))
    assertEquals("Settings", i18n.tr("Settings"), "fuzzy entries are not used")
    assertEquals("Not translated", i18n.tr("Not translated"))
    assertEquals("21 минуту назад", i18n.trn("a minute ago", "{0,number,integer} minutes ago", 21L, 21L))
    assertEquals("3 минуты назад", i18n.trn("a minute ago", "{0,number,integer} minutes ago", 3L, 3L))
    assertEquals("11 минут назад", i18n.trn("a minute ago", "{0,number,integer} minutes ago", 11L, 11L))
    assertEquals("21.03.2024", i18n.trd("2024-03-21T12:00:00Z"))
    assertEquals("Язык:", LocalizableString("Language:").toLocalizedString())
  }

  @Test
  fun `a language without a catalogue shows the source text with English plurals and its own key names`() {
    setupLanguage(UILanguage.DE)

    assertEquals("Eingabe", Toolkit.getProperty("AWT.enter", ""))
    assertEquals("Language:", i18n.tr("Language:"))
    assertEquals("a minute ago", i18n.trn("a minute ago", "{0,number,integer} minutes ago", 1L, 1L))
    assertEquals("5 minutes ago", i18n.trn("a minute ago", "{0,number,integer} minutes ago", 5L, 5L))
    assertEquals("I've closed it", i18n.tr("I've closed it"), "text without arguments is not a format pattern")
  }

  @Test
  fun `ABRACADABRA boxes every letter`() {
    setupLanguage(UILanguage.ABRACADABRA)

    assertIs<Abracadabrizer>(i18n)
    assertEquals("\u25AF\u25AF\u25AF \u25AF\u25AF: 42", i18n.tr("Log in: {0}", 42))
  }
}
