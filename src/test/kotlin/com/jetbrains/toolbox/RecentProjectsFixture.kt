/*
 * Builds a test harness around the real projects manager, in which a temporary directory holds an
 * installed IDE whose data location contains a recent-projects XML file. The project source reads
 * that file through a model that holds only this one IDE. Construction writes the file first, then
 * builds the feed item, local entry, model holder, settings manager, source and manager in that
 * order, all over the same directory. Tests read results through names, rewrite the file with
 * writeRecentProjects and push settings changes through changeSettings. close shuts the scoped
 * parts down before the directory is deleted.
 */
package com.jetbrains.toolbox

import com.jetbrains.keychain.selectBackend
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationPackage
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.IntelliJConfiguration
import com.jetbrains.toolbox.datamodel.IntelliJPlatformData
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import com.jetbrains.toolbox.keychain.KeychainImpl
import com.jetbrains.toolbox.projects.manager.ProjectsManagerImpl
import java.io.File
import java.lang.reflect.Proxy
import java.nio.file.Files
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking


/**
 * An installed IntelliJ IDEA whose config directory under a temporary [dir] holds a recent-projects
 * file listing [opened] (project directory name to open time), read by the real
 * IntelliJProjectSource into the real ProjectsManagerImpl, beside [otherSources].
 */
class RecentProjectsFixture(
  opened: Map<String, Long>,
  otherSources: List<ProjectSource> = emptyList()
) : AutoCloseable {
  /**
   * Everything the fixture creates lives under this directory, so close can remove it all with one
   * recursive delete.
   */
  val dir: File = Files.createTempDirectory("projects").toFile()
  /**
   * The ide-data part matches the dataLocation given to the settings model of the entry below.
   */
  private val recent = dir / "ide-data" / "config" / "options" / "recentProjects.xml"
  /**
   * Kotlin runs property initializers and init blocks in declaration order, so the file and
   * project folders exist before the source and manager further down are built.
   */
  init {
    writeRecentProjects(opened)
  }
  private val feedItem = RemoteFeedItem(
    applicationType = "IDEA-U",
    name = "IntelliJ IDEA",
    version = "2099.1",
    build = "991.1",
    `package` = ApplicationPackage(),
    intelliJPlatform = IntelliJPlatformData(
      dataDirectoryName = "ProjectsTestIdea2099.1",
      configurations = listOf(IntelliJConfiguration())
    )
  )
  /**
   * The install directory is a subfolder of dir, so it is removed together with it.
   */
  private val localItem = LocalFeedItem(feedItem, LocalChannel("ch-0", dir.path), installDir = (dir / "idea").path)
  private val entry = ApplicationManagerModelLocalEntry(
    localItem,
    feedItem,
    listOf(localItem),
    null,
    ChannelSettings.Filter(),
    settingsModel = ToolSettingsModel(ToolSettingsModel.IntelliJ(dataLocation = (dir / "ide-data").path))
  )
  // A model that holds only the IDE above, so the project source reads only its recent projects.
  private val modelHolder = object : ApplicationManagerModelHolder {
    // Nothing in the fixture updates this flow, so the source sees the same single entry for the
    // fixture's whole lifetime.
    override val model = MutableStateFlow(ApplicationManagerModel(localEntries = listOf(entry)))
  }
  /**
   * The settings and storage files sit in dir. The notUsed() proxy at the end throws on any call,
   * so if a settings path reaches it the test fails with that method's name.
   */
  val settingsManager = SettingsManagerImpl(dir / ".settings.json", StorageManagerImpl(dir / ".storage.json", false),
    KeychainImpl(selectBackend(dir, null)), notUsed())
  private val source = IntelliJProjectSource(modelHolder, ProjectCache(), notUsed())
  // Statistics are reported after 30 s of quiet, Space instances are asked only for projects with a Git remote.
  val manager = ProjectsManagerImpl(projectSources = listOf(source) + otherSources, settingsManager = settingsManager,
    statisticsManager = notUsed(), spaceVcsInfoProvider = SpaceVcsInfoProvider(notUsed(), HostResolver()))

  /**
   * Creates each listed project folder, then rewrites the whole file, so a later call replaces the
   * earlier list rather than adding to it. Each entry key is the path dir/name, and the time goes
   * into both the activation and the open timestamp. For example, "a" to 5L gives one entry for
   * dir/a with both values 5. An empty map writes a map with no entries.
   */
  fun writeRecentProjects(opened: Map<String, Long>) {
    opened.keys.forEach { (dir / it).mkdirs() }
    recent.parentFile.mkdirs()
    recent.writeText("""<application><component name="RecentProjectsManager"><option name="additionalInfo"><map>""" +
      opened.entries.joinToString("") { (name, time) ->
        """<entry key="${dir / name}"><value><RecentProjectMetaInfo opened="false">
             <option name="activationTimestamp" value="$time" /><option name="projectOpenTimestamp" value="$time" />
           </RecentProjectMetaInfo></value></entry>"""
      } + "</map></option></component></application>")
  }

  /**
   * Returns a snapshot of the manager's current state in its own order; it does not wait for the
   * source to pick up a rewritten file.
   */
  fun names() = manager.state.value.map { it.project.name }

  /**
   * The old value is captured before the update because onSettingsChange is given both the old and
   * the new settings. runBlocking makes the call finish before this returns.
   */
  fun changeSettings(change: (SelfSettings) -> SelfSettings) = runBlocking {
    val old = settingsManager.settings.value
    settingsManager.settings.update(change)
    manager.onSettingsChange(old, settingsManager.settings.value)
  }

  /**
   * The manager, source and settings manager are cancelled before dir is deleted, so none of them
   * is still working on files under it during the removal.
   */
  override fun close() {
    manager.cancel()
    source.cancel()
    settingsManager.cancel()
    dir.deleteRecursively()
  }
}
