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
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking

class ProjectsManagerImplTest {
  private val dir: File = Files.createTempDirectory("projects").toFile()

  @AfterTest
  fun cleanUp() {
    dir.deleteRecursively()
  }

  // Interfaces with no implementation yet that this run never calls: statistics are reported after
  // 30 s of quiet, Space instances are asked only for projects with a Git remote.
  private inline fun <reified T> notUsed(): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ -> error("${method.name} not used") } as T

  private fun writeRecentProjects(file: File, opened: Map<String, Long>) {
    file.parentFile.mkdirs()
    file.writeText("""<application><component name="RecentProjectsManager"><option name="additionalInfo"><map>""" +
      opened.entries.joinToString("") { (name, time) ->
        """<entry key="${dir / name}"><value><RecentProjectMetaInfo opened="false">
             <option name="activationTimestamp" value="$time" /><option name="projectOpenTimestamp" value="$time" />
           </RecentProjectMetaInfo></value></entry>"""
      } + "</map></option></component></application>")
  }

  @Test
  fun `an installed tool's recent projects come newest first under favourites, a hidden one back once opened again`() {
    listOf("alpha", "beta", "gamma").forEach { (dir / it).mkdirs() }
    val now = System.currentTimeMillis()
    val recent = dir / "ide-data" / "config" / "options" / "recentProjects.xml"
    writeRecentProjects(recent, mapOf("alpha" to now - 3_600_000, "beta" to now - 1_000_000, "gamma" to now - 2_000_000))

    val feedItem = RemoteFeedItem(applicationType = "IDEA-U", name = "IntelliJ IDEA", version = "2099.1", build = "991.1",
      `package` = ApplicationPackage(), intelliJPlatform = IntelliJPlatformData(dataDirectoryName = "ProjectsTestIdea2099.1",
        configurations = listOf(IntelliJConfiguration())))
    val localItem = LocalFeedItem(feedItem, LocalChannel("ch-0", dir.path), installDir = (dir / "idea").path)
    val entry = ApplicationManagerModelLocalEntry(localItem, feedItem, listOf(localItem), null, ChannelSettings.Filter(),
      settingsModel = ToolSettingsModel(ToolSettingsModel.IntelliJ(dataLocation = (dir / "ide-data").path)))
    // ApplicationManagerModelHolderImpl belongs to the application manager, not written yet.
    val modelHolder = object : ApplicationManagerModelHolder {
      override val model = MutableStateFlow(ApplicationManagerModel(localEntries = listOf(entry)))
    }
    val settingsManager = SettingsManagerImpl(dir / ".settings.json", StorageManagerImpl(dir / ".storage.json", false),
      KeychainImpl(selectBackend(dir, null)), notUsed())
    val source = IntelliJProjectSource(modelHolder, ProjectCache(), notUsed())
    val manager = ProjectsManagerImpl(projectSources = listOf(source), settingsManager = settingsManager,
      statisticsManager = notUsed(), spaceVcsInfoProvider = SpaceVcsInfoProvider(notUsed(), HostResolver()))
    fun names() = manager.state.value.map { it.project.name }
    fun changeSettings(change: (SelfSettings) -> SelfSettings) = runBlocking {
      val old = settingsManager.settings.value
      settingsManager.settings.update(change)
      manager.onSettingsChange(old, settingsManager.settings.value)
    }

    try {
      waitUntil { names() == listOf("beta", "gamma", "alpha") }
      assertEquals("IDEA-U--ch-0", manager.state.value.first().defaultOpenItemKey)

      changeSettings { it.markProjectFavorite((dir / "alpha").path, true) }
      assertEquals(listOf("alpha", "beta", "gamma"), names())

      changeSettings { it.markProjectHidden((dir / "beta").path, true) }
      assertEquals(listOf("alpha", "gamma"), names())
      runBlocking { manager.refresh() }
      Thread.sleep(300)
      assertEquals(listOf("alpha", "gamma"), names(), "still hidden while not opened since")

      writeRecentProjects(recent, mapOf("alpha" to now - 3_600_000, "beta" to System.currentTimeMillis() + 1, "gamma" to now - 2_000_000))
      runBlocking { manager.refresh() }
      waitUntil { names() == listOf("alpha", "beta", "gamma") }
      waitUntil { settingsManager.settings.value.hiddenProjects.isEmpty() }
    } finally {
      manager.cancel()
      source.cancel()
      settingsManager.cancel()
    }
  }
}
