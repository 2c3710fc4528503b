/*
 * Checks that setupLanguage replaces the global i18n translator. German gives catalogue texts and
 * AWT property strings, unknown texts fall back to their source, and ABRACADABRA boxes letters.
 */
package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.datamodel.UILanguage
import java.awt.Toolkit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class I18nTest {
  /**
   * Runs after each test so the global language does not carry into later tests.
   */
  @AfterTest
  fun resetLanguage() = setupLanguage(UILanguage.EN)

  @Test
  fun `setupLanguage switches the texts to the shipped catalogue and back`() {
    setupLanguage(UILanguage.DE)

    assertEquals("Sprache:", i18n.tr("Language:"))
    assertEquals("Not in the catalogue", i18n.tr("Not in the catalogue"))
    assertEquals("Eingabe", Toolkit.getProperty("AWT.enter", ""))

    // English has no catalogue: the fallback gives the source text, not the German left before it.
    setupLanguage(UILanguage.EN)

    assertEquals("Language:", i18n.tr("Language:"))
  }

  @Test
  fun `ABRACADABRA boxes every letter`() {
    setupLanguage(UILanguage.ABRACADABRA)

    assertIs<Abracadabrizer>(i18n)
    // With 42, "Log in: {0}" becomes three boxes, a space, two boxes and ": 42"; only the letters
    // change.
    assertEquals("\u25AF\u25AF\u25AF \u25AF\u25AF: 42", i18n.tr("Log in: {0}", 42))
  }
}
