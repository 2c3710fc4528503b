/*
 * Walks a new user through the WindowFixture window with onboarding unfinished and the agreement
 * not accepted. Each step must move the navigator on: onboarding leads to EndUserAgreement, Accept
 * leads to Main, and a theme change inside Settings leaves the Settings screen showing.
 */
package compose.views

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import navigation.Screen
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class FirstRunGateTest {
  private val f = WindowFixture(onboarded = false, agreed = false)

  @AfterTest
  fun cleanUp() = f.close()

  @Test
  fun `onboarding then the user agreement gate the main screen, which then stays where the user goes`() = runComposeUiTest {
    with(f) { showWindow() }

    onNodeWithText("Next").performClick()
    onNodeWithText("Next").performClick()
    // Two Next clicks, then Get Started, finish onboarding, and the flag then reads true in
    // storage.
    onNodeWithText("Get Started").performClick()
    waitForIdle()
    assertTrue(f.storage.storage.value.technicalOnboardingFinished)
    assertEquals(Screen.EndUserAgreement, f.window.navigator.current.value)

    onNodeWithText("Accept").performClick()
    waitForIdle()
    assertTrue(f.agreement.accepted)
    assertEquals(Screen.Main, f.window.navigator.current.value)

    onNodeWithText("Settings").performClick()
    onNodeWithText("Dark").performClick()
    waitForIdle()
    assertIs<Screen.Settings>(f.window.navigator.current.value)
  }
}
