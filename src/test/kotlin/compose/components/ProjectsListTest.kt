/*
 * Drives ProjectsList in a Compose UI test over projects that RecentProjectsFixture creates with
 * given last-open times in milliseconds. The Projects helper provides every composition local the
 * list reads, most of them notUsed doubles answering only the named calls. It also maps the
 * manager's state through edit, so a test can change a project's type, URL or VCS info before it
 * is shown. A fake ApplicationManager records each openProject call for the click test. The search
 * tests compare on-screen tops to check the ranking.
 */
package compose.components

import androidx.compose.runtime.Composable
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
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.ProjectType
import com.jetbrains.toolbox.datamodel.RepoProvider
import com.jetbrains.toolbox.datamodel.RepoType
import com.jetbrains.toolbox.datamodel.VcsInfo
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
  /**
   * Each action and link passed to openProject; the click test expects exactly one pair.
   */
  private val opened = mutableListOf<Pair<String, OpenItem>>()
  /**
   * Only coroutineContext, state and openProject are overridden; any other ApplicationManager call
   * goes to notUsed.
   */
  private val applicationManager = object : ApplicationManager by notUsed<ApplicationManager>() {
    override val coroutineContext = Dispatchers.Default
    override val state = MutableStateFlow(ModelJson())
    override suspend fun openProject(action: String, link: OpenItem, openItems: List<OpenItem>) {
      opened += action to link
    }
  }

  @Test
  fun `a click on a listed project opens it in its IDE`() {
    // The map gives each project's name and last-open time, and waitUntil holds the test until the
    // fixture lists the project.
    RecentProjectsFixture(mapOf("beta" to System.currentTimeMillis())).use { f ->
      waitUntil { f.names() == listOf("beta") }
      runComposeUiTest {
        setContent { Projects(f, "") }
        // useUnmergedTree matches the name's own text node rather than the row it is merged into.
        onNodeWithText("beta", useUnmergedTree = true).performClick()
        // openProject is a suspend call, so it can land after performClick returns.
        waitUntil { opened.isNotEmpty() }
        // The action is the project's path in the fixture folder, and the link key names the IDE
        // entry the project opens in.
        assertEquals((f.dir / "beta").path, opened.single().first)
        assertEquals("IDEA-U--ch-0", opened.single().second.key)
      }
    }
  }

  @Test
  fun `a search ranks a name match above a newer path match and keeps the favourite`() {
    val now = System.currentTimeMillis()
    // In milliseconds before now, alpha is 3 000 000, beta 2 000 000, gamma (under beta-docs) 1
    // 000 000 and delta 0. By recency alone, gamma would sit above beta and delta above all of
    // them.
    val times = mapOf("alpha" to now - 3_000_000, "beta" to now - 2_000_000, "beta-docs/gamma" to now - 1_000_000,
      "delta" to now)
    RecentProjectsFixture(times).use { f ->
      waitUntil { f.names().size == 4 }
      // Making alpha a favourite keeps it listed under the filter "beta", although neither its
      // name nor its path holds that text. Delta, which neither matches nor is a favourite, is
      // expected to be filtered out.
      f.changeSettings { it.markProjectFavorite((f.dir / "alpha").path, true) }
      runComposeUiTest {
        setContent { Projects(f, "beta") }
        onNodeWithText("alpha", useUnmergedTree = true).assertExists()
        onNodeWithText("delta", useUnmergedTree = true).assertDoesNotExist()
        // A node's top in root coordinates, where a smaller value means higher on screen;
        // comparing tops therefore compares list order.
        val top = { name: String -> onNodeWithText(name, useUnmergedTree = true).getUnclippedBoundsInRoot().top }
        assertTrue(top("beta") < top("gamma"), "the name match beta above the newer gamma, whose path holds beta")
      }
    }
  }

  @Test
  fun `a search keeps a project that holds the text only in its URL below the name match`() {
    val now = System.currentTimeMillis()
    // beta is the newer project; the edit below puts "alpha" into its URL only.
    RecentProjectsFixture(mapOf("alpha" to now - 1_000_000, "beta" to now)).use { f ->
      waitUntil { f.names().size == 2 }
      runComposeUiTest {
        setContent {
          // Only beta's entry is changed; every other entry passes through unchanged.
          Projects(f, "alpha") {
            if (it.project.name != "beta") it
            else it.copy(project = it.project.copy(url = "https://git.example.com/team/alpha-tools"))
          }
        }
        val top = { name: String -> onNodeWithText(name, useUnmergedTree = true).getUnclippedBoundsInRoot().top }
        assertTrue(top("alpha") < top("beta"), "the name match alpha above the newer beta, whose URL holds alpha")
      }
    }
  }

  @Test
  fun `a Space project of an instance that is not connected is listed with the local ones`() {
    RecentProjectsFixture(mapOf("beta" to System.currentTimeMillis())).use { f ->
      waitUntil { f.names() == listOf("beta") }
      runComposeUiTest {
        setContent {
          Projects(f, "") {
            // The provider names a host that no connected instance has, and the project must still
            // be listed.
            val vcs = VcsInfo("", RepoProvider(RepoType.Space, "gone.example.com"))
            it.copy(project = it.project.copy(type = ProjectType.Space, vcsInfo = mutableListOf(vcs)))
          }
        }
        // substring = true lets the row's text hold more than the bare name.
        onNodeWithText("beta", substring = true, useUnmergedTree = true).assertExists()
      }
    }
  }

  /**
   * Each pair given to notUsed is a call the double answers with that value; any other call on it
   * goes to the notUsed object.
   */
  @Composable
  private fun Projects(
    f: RecentProjectsFixture,
    filter: String,
    edit: (ApplicationManagerModelProjectEntry) -> ApplicationManagerModelProjectEntry = { it },
  ) = CompositionLocalProvider(
    LocalApplicationWindow provides notUsed<ApplicationWindow>("addShortcut" to null, "removeShortcut" to Unit),
    LocalApplicationManager provides applicationManager,
    LocalSettingsManager provides f.settingsManager,
    LocalStorageManager provides StorageManagerImpl(f.dir / ".storage-ui.json", true),
    LocalStatisticsManager provides
      notUsed<StatisticsManager>("getLogger" to FeatureUsageLogger("test", f.dir / "fus.log")),
    LocalServiceManager provides notUsed<ServiceManager>("getServiceInstances" to MutableStateFlow(emptyList<Any>())),
    LocalOsIntegration provides notUsed<OSIntegrationManager>("getFileManagerName" to "Files"),
    LocalThemeManager provides notUsed<ThemeManager>("isDarkTheme" to MutableStateFlow(false)),
  ) {
    JewelTheme(isDark = false) {
      // collectAsState recomposes the list on every manager state change. edit is applied to each
      // entry before ProjectsList sees it, and filter is the search text.
      ProjectsList(f.manager.state.collectAsState().value.map(edit), filter)
    }
  }
}
