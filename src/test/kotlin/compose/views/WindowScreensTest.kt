package compose.views

import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.datamodel.Theme
import jewel.darkTheme
import jewel.lightTheme
import kotlinx.coroutines.runBlocking
import navigation.Screen
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

@OptIn(ExperimentalTestApi::class)
class WindowScreensTest {
  private val f = WindowFixture()

  @AfterTest
  fun cleanUp() = f.close()

  @Test
  fun `Main lists the feed's tools, Install of a licensed one shows its licence, and the tab switch shows Projects`() = runComposeUiTest {
    runBlocking {
      f.refresher.refresh()
      f.manager.installApplication("demo-ide", "200.2").getOrThrow()
    }
    with(f) { showWindow() }
    waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Demo Editor").fetchSemanticsNodes().isNotEmpty() }
    onNodeWithText("Demo IDE").assertExists()
    onNodeWithText("Open").assertExists()

    onAllNodesWithText("Install")[0].performClick()
    waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Install Demo Editor").fetchSemanticsNodes().isNotEmpty() }
    onNodeWithText("Install Demo Editor").assertIsNotEnabled()
    onNodeWithText("Demo Editor licence agreement", substring = true).assertExists()

    onNodeWithText("Cancel").performClick()
    waitUntil(timeoutMillis = 10_000) { f.window.navigator.current.value == Screen.Main }
    onNodeWithText("Projects").performClick()
    onNodeWithText("No projects found").assertExists()
    assertEquals(Tab.Projects, f.window.navigator.mainPageTab)
  }

  @Test
  fun `Settings switches the theme and the window follows`() = runComposeUiTest {
    with(f) { showWindow() }
    fun corner() = onRoot().captureToImage().toPixelMap().let { it[it.width - 1, it.height - 1].toArgb() }
    assertEquals(lightTheme.background.toArgb(), corner())

    onNodeWithText("Settings").performClick()
    assertIs<Screen.Settings>(f.window.navigator.current.value)
    onNodeWithText("Dark").performClick()
    waitUntil(timeoutMillis = 10_000) { corner() == darkTheme.background.toArgb() }
    assertEquals(Theme.Dark, f.settings.settings.value.ui.theme)
  }
}
