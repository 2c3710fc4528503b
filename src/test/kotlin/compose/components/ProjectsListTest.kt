package compose.components

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.ModelJson
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.RecentProjectsFixture
import com.jetbrains.toolbox.StorageManagerImpl
import com.jetbrains.toolbox.ThemeManager
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalApplicationWindow
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalServiceManager
import com.jetbrains.toolbox.demo.LocalSettingsManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.demo.LocalStorageManager
import com.jetbrains.toolbox.demo.LocalThemeManager
import com.jetbrains.toolbox.div
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.notUsed
import com.jetbrains.toolbox.waitUntil
import compose.ApplicationWindow
import jewel.JewelTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class ProjectsListTest {
  private val opened = mutableListOf<Pair<String, OpenItem>>()
  private val applicationManager = object : ApplicationManager by notUsed<ApplicationManager>() {
    override val coroutineContext = Dispatchers.Default
    override val state = MutableStateFlow(ModelJson())
    override suspend fun openProject(action: String, link: OpenItem, openItems: List<OpenItem>) {
      opened += action to link
    }
  }

  @Test
  fun `the real manager's projects are listed favourites first and a click opens one`() = RecentProjectsFixture(mapOf("alpha" to System.currentTimeMillis() - 3_600_000, "beta" to System.currentTimeMillis() - 1_000_000)).use { f ->
    waitUntil { f.names() == listOf("beta", "alpha") }
    f.changeSettings { it.markProjectFavorite((f.dir / "alpha").path, true) }

    runComposeUiTest {
      setContent {
        CompositionLocalProvider(
          LocalApplicationWindow provides notUsed<ApplicationWindow>("addShortcut" to null, "removeShortcut" to Unit),
          LocalApplicationManager provides applicationManager,
          LocalSettingsManager provides f.settingsManager,
          LocalStorageManager provides StorageManagerImpl(f.dir / ".storage-ui.json", true),
          LocalStatisticsManager provides notUsed<StatisticsManager>("getLogger" to FeatureUsageLogger("test", f.dir / "fus.log")),
          LocalServiceManager provides notUsed<ServiceManager>("getServiceInstances" to MutableStateFlow(emptyList<Any>())),
          LocalOsIntegration provides notUsed<OSIntegrationManager>("getFileManagerName" to "Files"),
          LocalThemeManager provides notUsed<ThemeManager>("isDarkTheme" to MutableStateFlow(false)),
        ) {
          JewelTheme(isDark = false) {
            ProjectsList(f.manager.state.collectAsState().value)
          }
        }
      }

      val alpha = onNodeWithText("alpha", useUnmergedTree = true)
      val beta = onNodeWithText("beta", useUnmergedTree = true)
      assertTrue(alpha.getUnclippedBoundsInRoot().top < beta.getUnclippedBoundsInRoot().top, "the favourite alpha above the newer beta")

      beta.performClick()
      waitUntil { opened.isNotEmpty() }
      assertEquals((f.dir / "beta").path, opened.single().first)
      assertEquals("IDEA-U--ch-0", opened.single().second.key)
    }
  }
}
