/*
 * Takes the full WindowFixture window through its screens. The tests cover the tool list and a
 * licence dialog, the theme switch seen in the window's pixels, focus and key handling in a real
 * visible AWT window, and shortcuts that survive a window being hidden. A new fixture is built for
 * each test instance, and cleanUp closes it.
 */
package compose.views

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyPress
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.datamodel.Theme
import com.jetbrains.toolbox.demo.ToolboxWindow
import com.jetbrains.toolbox.div
import compose.navigation.navigateToSettings
import jewel.darkTheme
import jewel.lightTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import navigation.Screen
import java.awt.event.KeyEvent.CTRL_DOWN_MASK
import java.awt.event.KeyEvent.KEY_TYPED
import java.awt.event.KeyEvent.VK_UNDEFINED
import java.awt.event.WindowEvent
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class WindowScreensTest {
  private val f = WindowFixture()

  @AfterTest
  fun cleanUp() = f.close()

  @Test
  fun `Main lists the feed's tools, Install of a licensed one shows its licence, and the tab switch shows Projects`() = runComposeUiTest {
    // Loads the feed and installs demo-ide 200.2 before the window shows, so Main lists one
    // installed tool with Open and others with Install.
    runBlocking {
      f.refresher.refresh()
      f.manager.installApplication("demo-ide", "200.2").getOrThrow()
    }
    with(f) { showWindow() }
    // The list fills from the feed after composition, so the test polls for the tool that is not
    // installed.
    waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Demo Editor").fetchSemanticsNodes().isNotEmpty() }
    onNodeWithText("Demo IDE").assertExists()
    onNodeWithText("Open").assertExists()

    // The first Install button; the dialog that opens is expected to be Demo Editor's.
    onAllNodesWithText("Install")[0].performClick()
    waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Install Demo Editor").fetchSemanticsNodes().isNotEmpty() }
    // The dialog shows the licence text with its Install button disabled.
    onNodeWithText("Install Demo Editor").assertIsNotEnabled()
    onNodeWithText("Demo Editor licence agreement", substring = true).assertExists()

    onNodeWithText("Cancel").performClick()
    waitUntil(timeoutMillis = 10_000) { f.window.navigator.current.value == Screen.Main }
    onNodeWithText("Projects").performClick()
    onNodeWithText("No projects found").assertExists()
    // The chosen tab is kept in the navigator, not only on screen.
    assertEquals(Tab.Projects, f.window.navigator.mainPageTab)
  }

  @Test
  fun `Settings switches the theme and the window follows`() = runComposeUiTest {
    with(f) { showWindow() }
    // Reads the bottom-right pixel of the whole window, expected to show the theme's background
    // colour.
    fun corner() = onRoot().captureToImage().toPixelMap().let { it[it.width - 1, it.height - 1].toArgb() }
    assertEquals(lightTheme.background.toArgb(), corner())

    onNodeWithText("Settings").performClick()
    assertIs<Screen.Settings>(f.window.navigator.current.value)
    onNodeWithText("Dark").performClick()
    // The new theme reaches the pixels only after recomposition, so the corner is polled for up to
    // 10 s.
    waitUntil(timeoutMillis = 10_000) { corner() == darkTheme.background.toArgb() }
    assertEquals(Theme.Dark, f.settings.settings.value.ui.theme)
  }

  @OptIn(InternalComposeUiApi::class)
  @Test
  fun `A window active before Main shows gives the search field the focus, and a key typed with Ctrl stays out`() =
    runComposeUiTest {
      // Usage logging is switched on so the activation event is written to events.log in the
      // fixture folder.
      f.statistics.logger.enabled = true
      // The frame is created and shown on the Main dispatcher; unlike showWindow's default frame,
      // a real visible window is needed here.
      val frame = runBlocking(Dispatchers.Main) { ComposeWindow().apply { isVisible = true } }
      try {
        // The frame has to be active before the content is set, which is the case the test name
        // describes.
        waitUntil(timeoutMillis = 10_000) { frame.isActive }
        with(f) { showWindow(frame) }
        val field = onNode(hasSetTextAction())
        field.assertIsFocused()
        // Exactly one window activation event is logged.
        assertEquals(1, (f.dir / "events.log").readLines().count { "window activation" in it })

        field.performTextInput("eta")
        // The test's key input sends no typed events: this is the one AWT sends after Ctrl+, is pressed.
        val typed = java.awt.event.KeyEvent(frame, KEY_TYPED, 0, CTRL_DOWN_MASK, VK_UNDEFINED, ',')
        field.performKeyPress(
          KeyEvent(Key.Comma, KeyEventType.Unknown, ','.code, isCtrlPressed = true, nativeEvent = typed)
        )
        // The Ctrl-typed comma is not inserted, so the field still holds only "eta".
        field.assert(hasText("eta"))
      } finally {
        runBlocking(Dispatchers.Main) { frame.dispose() }
      }
    }

  @OptIn(InternalComposeUiApi::class)
  @Test
  fun `a window closed, only hidden, keeps its shortcuts for when it is shown again`() = runBlocking(Dispatchers.Main) {
    val frame = ComposeWindow().apply { isVisible = true }
    try {
      // The wrapper is built on the frame directly, with no content set.
      val window = ToolboxWindow.ComposeApplicationWindow(frame, null)
      var settingsOpened = 0
      window.addShortcut(navigateToSettings) { settingsOpened++; true }
      // Sends the close event a user would send, then shows the frame again; the shortcut added
      // before must still fire.
      frame.dispatchEvent(WindowEvent(frame, WindowEvent.WINDOW_CLOSING))
      frame.isVisible = true
      // Ctrl+Comma triggers navigateToSettings, and onKeyEvent returns true once the handler has
      // run.
      assertTrue(window.onKeyEvent(KeyEvent(Key.Comma, KeyEventType.KeyDown, isCtrlPressed = true)))
      assertEquals(1, settingsOpened)
      // After hiding and showing again, the wrapper still reports the frame's native handle.
      assertEquals(frame.windowHandle, window.handle)
    } finally {
      frame.dispose()
    }
  }
}
