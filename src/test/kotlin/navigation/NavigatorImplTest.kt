package navigation

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

class NavigatorImplTest {
  /**
   * Each test gets a new navigator that starts at Main.
   */
  private val navigator = NavigatorImpl(Screen.Main, CoroutineScope(Dispatchers.Default))

  @Test
  fun `a modal screen is left only when forced`() {
    navigator.navigate(Screen.Settings())
    navigator.navigate(Screen.ModalAction("Installing"))

    // Without force, back is refused on a modal screen, and the screen stays.
    assertFalse(navigator.back())
    assertTrue(navigator.current.value is Screen.ModalAction)

    assertTrue(navigator.back(force = true))
    assertTrue(navigator.current.value is Screen.Settings)
    assertEquals(Screen.Main, navigator.previousScreen.value)
  }

  @Test
  fun `the screen on top is not stacked twice`() {
    navigator.navigate(Screen.Settings())
    navigator.navigate(Screen.Settings())

    assertTrue(navigator.back())
    assertEquals(Screen.Main, navigator.current.value)
    // Main is the bottom of the stack, so a further back returns false.
    assertFalse(navigator.back())
  }
}
