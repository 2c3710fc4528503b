/*
 * Collects the Space repositories in each Space account's starred projects and publishes them as
 * Project entries through a state flow. A collector started at construction reruns the search
 * whenever the account list changes, and forcedSearch starts the same run. Each run takes a mutex,
 * opens one download session, pages through every account's projects and turns each repository
 * into a Project. A run that throws keeps the previous list. getData is the shared
 * fetch-and-decode step, and it is also used to look up a repository's SSH clone URL.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.SecureAccountToken
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.accounts.TimeProvider
import com.jetbrains.toolbox.datamodel.ProjectType
import com.jetbrains.toolbox.datamodel.RepoProvider
import com.jetbrains.toolbox.datamodel.RepoType
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.manager.space.SpaceProjects
import com.jetbrains.toolbox.manager.space.SpaceRepoUrls
import java.time.ZoneOffset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlin.coroutines.CoroutineContext
import org.tinylog.kotlin.Logger

internal class SpaceProjectSource(
  private val downloadManager: DownloadManager,
  private val spaceAccountProvider: SpaceAccountProvider,
  private val timeProvider: TimeProvider,
  override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO
) : CoroutineScope, ProjectSource {
  /**
   * Serializes searches so that two launched runs never emit in an interleaved way; a run started
   * while another holds the lock waits and then runs in full.
   */
  private val myLock = Mutex()

  /**
   * Starts empty, so collectors see an empty list until the first run succeeds.
   */
  private val _projects = MutableStateFlow<List<Project>>(emptyList())
  override val projects: StateFlow<List<Project>>
    get() = _projects.asStateFlow()

  private val projectsUrl = "/api/http/projects?starred=true&\$fields=data(id,name,repos(id,name)),next,totalCount"

  init {
    launch {
      // collectLatest would cancel this block on a newer account list, but findProjects only
      // launches a child and returns, so earlier runs are not cancelled; the mutex queues them
      // instead.
      spaceAccountProvider.accounts.collectLatest {
        Logger.info("Updating space projects, accounts were changed, number of accounts: ${it.size}")
        findProjects(ProjectsUpdateReason.FORCED_UPDATE)
      }
    }
  }

  private fun findProjects(reason: ProjectsUpdateReason) {
    launch {
      myLock.withLock {
        // An exception from any account aborts the whole run and nothing is emitted.
        val projects = try {
          findProjects()
        } catch (t: Throwable) {
          Logger.error(t, "Failed to find Space projects")
          null
        }

        if (projects != null) {
          _projects.emit(projects)
          Logger.info("Space projects emitted: ${projects.size}, reason: $reason")
        }
      }
    }
  }

  private suspend fun findProjects(): List<Project> {
    // The session is put into the coroutine context so that projects can read it back with
    // getSession.
    return withContext(downloadManager.createSession()) {
      spaceAccountProvider.accounts.value.flatMap { projects(it) }
    }
  }

  internal suspend fun projects(account: SpaceAccount): List<Project> {
    val token = spaceAccountProvider.getToken(account.id)
    val instanceUrl = account.instanceUrl
    val url = "$instanceUrl$projectsUrl"

    // The session comes from the calling coroutine's context, not from this scope's context
    val session = kotlin.coroutines.coroutineContext.getSession()
    // The server answers a page at a time; `next` is where the following page starts.
    val projects = mutableListOf<SpaceProjects.Project>()
    // An empty string makes the first request use the bare URL.
    var skip: String? = ""
    while (skip != null) {
      val page = getData(url + skip, token, session, SpaceProjects.serializer()) ?: break
      projects += page.data
      // Paging stops on a missing next, an empty page, or once totalCount is reached; for example,
      // with totalCount 150 and pages of 100 and 50, the second page brings the size to 150 and
      // stops the loop. A failed page ends paging with what was gathered.
      skip = page.next?.takeIf { page.data.isNotEmpty() && projects.size < page.totalCount }?.let { "&\$skip=$it" }
    }
    // Every project gets the same timestamp: one year before now, in UTC.
    val lastModified = timeProvider.dateTimeNow().minusYears(1).toInstant(ZoneOffset.UTC)
    val repoProvider = RepoProvider(RepoType.Space, account.domain)
    return projects.flatMap { project ->
      project.repos.map { repo ->
        val remoteUri = instanceUrl + repoUrl(project.id, repo.name)
        Project(
          name = repo.name,
          fullPath = remoteUri,
          displayPath = "${project.name} / ${repo.name}",
          lastModified = lastModified,
          type = ProjectType.Space,
          vcsInfo = mutableListOf(
            SpaceVcsInfo(
              account = account,
              repoUrl = remoteUri,
              provider = repoProvider,
              source = this@SpaceProjectSource
            )
          ),
          url = remoteUri
        )
      }
    }
  }

  /**
   * Uses its own new session and returns null if the fetch or the decoding fails.
   */
  suspend fun getSshCloneUrl(account: SpaceAccount, repoUrl: String): String? {
    val session = downloadManager.createSession()
    val token = withContext(session) {
      spaceAccountProvider.getToken(account.id)
    }
    return getData(repoUrl, token, session, SpaceRepoUrls.serializer())?.sshUrl
  }

  private suspend fun <T> getData(
    url: String,
    token: SecureAccountToken,
    session: DownloadSession,
    serializer: KSerializer<T>
  ): T? {
    return try {
      val authorizationHeader = "${token.tokenType} ${token.accessToken}"
      val (result, data) = session.getAsync(url, -1L, null, requestAuthorisationToken = authorizationHeader)
      // Failed and NotConnected results go to errorResult with the URL and the error; the catch
      // below turns any exception into a logged warning and a null result.
      if (result is DownloadResult.Failed) errorResult("Failed to fetch data by url:$url, ${result.error}")
      if (result is DownloadResult.NotConnected) errorResult("Could not connect to $url, ${result.error}")
      return jsonx.decodeFromString(serializer, data.decodeToString())
    } catch (t: Throwable) {
      Logger.warn("Failed to get data: $t")
      null
    }
  }

  /**
   * This path is appended to the instance URL, and the result serves as fullPath, url and the SSH
   * lookup address.
   */
  private fun repoUrl(project: String, repository: String) = "/api/http/projects/$project/repositories/$repository/url"

  override fun forcedSearch() {
    findProjects(ProjectsUpdateReason.FORCED_UPDATE)
  }
}
