/*
 * Builds and adjusts lists of Project objects through chainable extension functions. mergeProjects
 * collapses entries that share a path into deep copies. Most other steps mutate the given projects
 * in place and return the same list: they set default open items, favorite flags and hidden state,
 * append dominating activation items, and attach a Git origin URL read from .git/config. Git
 * lookups go through vcsInfoCache, which is shared by every caller.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.VcsInfo
import java.io.File
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

object ProjectsHelper {

  /**
   * Keyed by absolute .git/config path. Results stay cached, including NO_VCS, so a config file is
   * not re-read after its first lookup.
   */
  private val vcsInfoCache = ConcurrentHashMap<String, VcsInfo>()

  /**
   * On Windows the key is lowercased, so "C:\Proj" and "c:\proj" group together. Elsewhere, paths
   * must match exactly.
   */
  private fun getFullPathKey(project: Project): String =
    if (OS.isWindows) {
      project.fullPath.lowercase()
    }
    else {
      project.fullPath
    }

  fun List<Project>.mergeProjects(): List<Project> {
    return groupBy { getFullPathKey(it) }.mapValues { projects ->
      projects.value.toMutableList()
    }.values.map { list ->
      if (list.size > 1) { // project was found twice, merge information
        // After sorting by Project.compareByTime, the first entry becomes the base copy. The rest
        // are merged into it, so the input projects stay unmodified.
        list.sortWith { p1, p2 -> Project.compareByTime(p1, p2) }
        val firstProject = list.first()
        val first = firstProject.deepCopy()
        for (i in 1 until list.size) {
          first.merge(list[i])
        }
        // The default becomes the first installed open item after merging. If none is installed,
        // the copied default is kept.
        first.openItems().firstOrNull { it.installed }?.let {
          first.defaultOpenItemKey = ApplicationIdAndChannel(it.applicationType, it.channelId)
        }
        first.sortOpenItems()
        first
      }
      else {
        list.first().deepCopy()
      }
    }
  }

  fun List<Project>.setDefaultOpenItems(settings: SelfSettings): List<Project> = onEach {
    val defaultOpenItem: ApplicationIdAndChannel = settings.getDefaultOpenItem(it.fullPath)
    // An empty setting leaves the project's existing default untouched.
    if (!defaultOpenItem.isEmpty()) {
      it.defaultOpenItemKey = defaultOpenItem
    }
  }

  fun List<Project>.updateHidden(
    hidden: Map<String, Instant>,
    settingsManager: SettingsManager,
  ): List<Project> = onEach { project ->
    val projectPath = project.fullPath
    // Projects with no hide date are skipped.
    val date = hidden[projectPath] ?: return@onEach
    // Should become visible
    if (date < project.lastModified) {
      settingsManager.settings.update { settings -> settings.markProjectHidden(projectPath, false) }
    }
  }

  fun List<Project>.setupFavorites(favorites: Set<String>): List<Project> = onEach {
    it.favorite = favorites.contains(it.fullPath)
  }

  fun List<Project>.removeHidden(hidden: Map<String, Instant>): List<Project> = filter {
    // Keep only projects that were updated after they were hidden
    (hidden[it.fullPath] ?: Instant.MIN) < it.lastModified
  }

  fun List<Project>.addDominates(localItems: List<ApplicationManagerModelLocalEntry>): List<Project> {
    val dominatesMap: MutableMap<String, List<ApplicationManagerModelLocalEntry>> = linkedMapOf()

    // only projects with open items have an application type to look up
    filter { it.openItems().isNotEmpty() }.forEach { project ->
      val applicationType = project.openItems()[0].applicationType
      // The first result stored for a type is reused by later projects of that type.
      dominatesMap.putIfAbsent(applicationType, ApplicationManagerImpl.findDominatingActivationItem(localItems, applicationType))

      val openItems = project.openItems()
      for (alias in (dominatesMap[applicationType] ?: return@forEach)) {
        val item = OpenItem.fromFeedItem(alias.localItem, alias.customName)
        val contains = openItems.any { it.build == item.build && it.applicationType == item.applicationType }

        // don't have to add this aliased item
        if (contains) continue

        project.appendOpenItem(item)
      }
    }
    // Projects are mutated in place; the same list is returned.
    return this
  }

  fun List<Project>.addExistingGitVcs(): List<Project> = onEach { project ->
    val existingGitVcs = getExistingGitVcs(project)
    if (existingGitVcs != VcsInfo.NO_VCS) {
      project.addVcsItem(existingGitVcs)
    }
  }

  private fun getExistingGitVcs(project: Project): VcsInfo {
    val gitConfigFile = File(project.fullPath) / ".git" / "config"
    // Errors are caught inside the lambda, so a failing read still stores NO_VCS.
    return vcsInfoCache.computeIfAbsent(gitConfigFile.absolutePath) { _ ->
      try {
        if (gitConfigFile.exists()) {
          var remoteFound = false
          // After a [remote "origin"] header, lines are scanned until another section header. The
          // first "url" key found there is returned.
          gitConfigFile.readLines().forEach { line ->
            if (line.trimIndent().startsWith("[remote \"origin\"]"))
              remoteFound = true
            else if (remoteFound) {
              if (line.startsWith("[") && !line.startsWith("[remote \"origin\"]")) remoteFound = false
              // Splitting on '=' and whitespace turns "\turl = /srv/repo.git" into ["url",
              // "/srv/repo.git"].
              line.split("[=\\s]+".toRegex()).filterNot { it.isEmpty() }.let {
                if (it.size > 1 && it[0] == "url") return@computeIfAbsent VcsInfo(it[1])
              }
            }
          }
        }
      }
      catch (t: Throwable) {
        Logger.info(t, "Failed to detect Git repository for ${project.fullPath}: ${t.message}")
      }
      VcsInfo.NO_VCS
    }
  }
}
