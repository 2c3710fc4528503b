/*
 * Drives ProjectsManagerImpl through RecentProjectsFixture, which holds a temp dir, the manager
 * and its settings manager; names() reads the ordered project names from the manager's state. The
 * first test covers ordering by last-open time, favourites first, and hiding a project until it is
 * opened again. The second adds a StandInSpace source over a StandInServer with account routes and
 * checks the starred repositories it brings in.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ProjectType
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import standinserver.StandInServer
import standinserver.addAccountRoutes

class ProjectsManagerImplTest {
  @Test
  fun `an installed tool's recent projects come newest first under favourites, a hidden one back once opened again`() {
    val now = System.currentTimeMillis()
    // Last opened: beta 1,000 s ago, gamma 2,000 s ago and alpha 3,600 s ago, so newest first is
    // beta, gamma, alpha.
    RecentProjectsFixture(
      mapOf("alpha" to now - 3_600_000, "beta" to now - 1_000_000, "gamma" to now - 2_000_000)
    ).use { f ->
      waitUntil { f.names() == listOf("beta", "gamma", "alpha") }
      assertEquals("IDEA-U--ch-0", f.manager.state.value.first().defaultOpenItemKey)

      // As a favourite, alpha moves ahead of the newer beta and gamma.
      f.changeSettings { it.markProjectFavorite((f.dir / "alpha").path, true) }
      assertEquals(listOf("alpha", "beta", "gamma"), f.names())

      f.changeSettings { it.markProjectHidden((f.dir / "beta").path, true) }
      assertEquals(listOf("alpha", "gamma"), f.names())
      runBlocking { f.manager.refresh() }
      // The pause gives an asynchronous update time to appear, so an unchanged list shows that
      // beta stays hidden.
      Thread.sleep(300)
      assertEquals(listOf("alpha", "gamma"), f.names(), "still hidden while not opened since")

      f.writeRecentProjects(
        mapOf("alpha" to now - 3_600_000, "beta" to System.currentTimeMillis() + 1, "gamma" to now - 2_000_000)
      )
      runBlocking { f.manager.refresh() }
      waitUntil { f.names() == listOf("alpha", "beta", "gamma") }
      waitUntil { f.settingsManager.settings.value.hiddenProjects.isEmpty() }
    }
  }

  @Test
  fun `a connected Space instance's starred repositories, every page of them, follow the local projects in the instance's group`() {
    val server = StandInServer(0).apply { addAccountRoutes() }.start()
    StandInSpace(server).use { space ->
      RecentProjectsFixture(mapOf("alpha" to System.currentTimeMillis()), listOf(space.source)).use { f ->
        waitUntil { f.names() == listOf("alpha") }
        runBlocking { space.connect() }
        // Five is alpha plus the four starred repositories.
        waitUntil { f.names().size == 5 }
        val (local, remote) = f.manager.state.value.partition { it.project.type == ProjectType.Local }
        assertEquals(listOf("alpha"), local.map { it.project.name })
        assertEquals(
          listOf("Demo / demo-app", "Demo / demo-lib", "Docs / handbook", "Site / site"),
          remote.map { it.project.displayPath }.sorted()
        )
        // Every repository's provider domain is the server's host.
        assertEquals(setOf("127.0.0.1"), remote.map { it.project.vcsInfo.first().repoProvider?.domain }.toSet())
      }
    }
    server.stop()
  }
}
