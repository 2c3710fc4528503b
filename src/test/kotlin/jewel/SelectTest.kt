package jewel

import androidx.compose.material.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.Test

@OptIn(ExperimentalTestApi::class)
class SelectTest {
  @Test
  fun `choosing an item of a Select changes its value`() = runComposeUiTest {
    setContent {
      JewelTheme(isDark = false) {
        var theme by remember { mutableStateOf("light") }
        Select(listOf(DropdownItem("Light", "light"), DropdownItem("Dark", "dark")), theme, onValueChange = { theme = it })
        Text("Chosen: $theme")
      }
    }

    onNodeWithText("Light").performClick()
    onNodeWithText("Dark").performClick()
    onNodeWithText("Chosen: dark").assertExists()
  }
}
