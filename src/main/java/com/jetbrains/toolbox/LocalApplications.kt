/*
 * Keeps the lists of installed builds and carries out installs and uninstalls. updateLocalFeed
 * rescans through the local feed, then the detector, and drops detected builds that lie under the
 * install root. install downloads the archive, checks each listed digest, unpacks it beside the
 * build folder and moves it into place, runs post-install steps and only then records the item.
 * uninstall runs before-uninstall steps before deleting anything. Both use runSteps, where every
 * handler may rewrite each step and command in turn.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.AdditionalInstallStep
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/** The installed builds: those this app installed ([localItems]) and those found elsewhere ([detectedItems]). */
class LocalApplications(
  private val localFeed: LocalApplicationsFeed,
  private val detectedApplicationsFeed: DetectedApplicationsFeed,
  private val downloadManager: DownloadManager,
  channelSettingsManager: ChannelSettingsManager,
  accountManager: AccountManager,
) {
  /**
   * The feed's own flow, so it changes with every update, add and remove there.
   */
  val localItems: StateFlow<List<LocalFeedItem>> = localFeed.items
  private val mutableDetectedItems = MutableStateFlow(emptyList<LocalFeedItem>())
  val detectedItems: StateFlow<List<LocalFeedItem>> = mutableDetectedItems
  /**
   * Completed by the first updateLocalFeed, so awaitInitialDetection waits only for the first
   * scan; a second complete has no effect.
   */
  private val initialDetection = CompletableDeferred<Unit>()

  suspend fun updateLocalFeed() {
    localFeed.update()
    val root = localFeed.root.toPath()
    // Builds under the install root are already in localItems. Path.startsWith compares whole name
    // elements, so /x/apps2 is not under /x/apps.
    mutableDetectedItems.value = detectedApplicationsFeed.detect()
      .filterNot { File(it.installDir).toPath().startsWith(root) }
    initialDetection.complete(Unit)
  }

  suspend fun awaitInitialDetection() = initialDetection.await()

  fun createChannel(applicationType: String) = localFeed.createChannel(applicationType)

  /** Downloads, checks and unpacks [installItem] into [channel], runs its post-install steps and lists it. */
  suspend fun install(
    installItem: InstallItem,
    channel: LocalChannel,
    handlers: List<ApplicationHandler>,
    progress: ActionProgress
  ): LocalFeedItem {
    val remote = installItem.remoteItem
    val archive = downloadManager.getDownloadDirectory() /
      remote.downloadUrl.substringAfterLast('/').substringBefore('?')
    progress.update("Downloading ${remote.presentableFullNameAndVersion}")
    val result = downloadManager.createSession().getFile(
      remote.downloadUrl,
      archive,
      -1,
      progress,
      remote.auth?.let { "Bearer ${it.token}" }
    )
    // Only Downloaded and NotModified go on, and NotModified means the archive already present is
    // used.
    if (result != DownloadResult.Downloaded && result != DownloadResult.NotModified)
      errorResult("Failed to download ${remote.downloadUrl}: $result")
    // The build folder is the channel folder plus the build, e.g. ch-0/233.1; the item exists now
    // so steps can use its paths.
    val item = LocalFeedItem(remote, channel, (channel.channelDirectory / remote.build).path)
    withContext(Dispatchers.IO) {
      // Each checksum uses its own algorithm name as MessageDigest knows it, reading the whole
      // archive each time; an empty list skips checking.
      for (checksum in remote.checksums) {
        val digest = MessageDigest.getInstance(checksum.alg)
          .digest(archive.readBytes())
          .joinToString("") { "%02x".format(it) }
        if (digest != checksum.value.lowercase()) {
          // The archive is removed so a later install does not reuse it.
          archive.delete()
          errorResult("The checksum of ${archive.name} does not match")
        }
      }
      progress.update("Unpacking ${remote.presentableFullNameAndVersion}")
      // Unpacking goes to <build>.unpacking first, so the build folder never holds a partial tree;
      // leftovers of an interrupted run are cleared.
      val unpacked = channel.channelDirectory / "${remote.build}.unpacking"
      unpacked.deleteRecursively()
      ApplicationPackageExtractor.extract(archive, remote.`package`.type, unpacked, true)
      // Files.move without REPLACE_EXISTING fails on an existing target, so an older copy of this
      // build goes first.
      File(item.installDir).deleteRecursively()
      Files.move(unpacked.toPath(), File(item.installDir).toPath())
    }
    // When a post-install step throws, the unpacked build is removed and the error passed on, so
    // the item is never added.
    try {
      runSteps(InstallStage.POST_INSTALL, item, remote.postInstallSteps, handlers)
    } catch (e: Exception) {
      File(item.installDir).deleteRecursively()
      throw e
    }
    localFeed.add(item)
    return item
  }

  /** Runs the before-uninstall steps, deletes the build and drops it from the list. */
  suspend fun uninstall(item: LocalFeedItem, handlers: List<ApplicationHandler>) {
    // Steps run while the build's files still exist; if one throws, nothing is deleted.
    runSteps(InstallStage.BEFORE_UNINSTALL, item, item.feedItem.beforeUninstallSteps, handlers)
    withContext(Dispatchers.IO) {
      File(item.installDir).deleteRecursively()
      // The channel folder goes only when no other listed item shares the channel: with two builds
      // in ch-0, removing one keeps ch-0.
      item.channel.channelDirectory
        .takeIf { localItems.value.none { it != item && it.channel == item.channel } }
        ?.deleteRecursively()
    }
    localFeed.remove(item)
  }

  private suspend fun runSteps(
    stage: InstallStage,
    item: LocalFeedItem,
    steps: List<AdditionalInstallStep>,
    handlers: List<ApplicationHandler>
  ) {
    // No steps means no temporary or log folder is made.
    if (steps.isEmpty()) return
    val tempDir = Files.createTempDirectory("install-step").toFile()
    val logsDir = (logsDirectory / "install").apply { mkdirs() }
    try {
      for (feedStep in steps) {
        // Each handler gets the step as rewritten by those before it, in list order; commands are
        // folded the same way.
        val step = handlers.fold(feedStep) { s, h -> h.processInstallStep(stage, item, s, tempDir, logsDir) }
        for (feedCommand in step.commands) {
          val command = handlers.fold(feedCommand) { c, h ->
            h.processInstallStepCommand(stage, item, step, c, tempDir, logsDir)
          }
          // A relative executable is resolved under the build folder; an absolute one is used as
          // given.
          val executable = File(command.executable).let {
            if (it.isAbsolute) it else getPathUnderRootDirectory(File(item.installDir), command.executable)
          }
          // One log per tool and stage, e.g. <type>-post_install.log, to which every command
          // appends stdout and stderr.
          val log = logsDir / "${item.applicationType}-${stage.name.lowercase()}.log"
          // Cancelling the coroutine interrupts the blocking waitFor.
          val exit = runInterruptible(Dispatchers.IO) {
            ProcessBuilder(listOf(executable.path) + command.args)
              .directory(File(item.installDir))
              .redirectErrorStream(true)
              .redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start().waitFor()
          }
          // Command cleanup runs before the exit code is checked, so it follows a nonzero exit
          // too.
          handlers.forEach { it.cleanupInstallStepCommand(stage, item, step, command, tempDir, logsDir) }
          if (exit != 0) errorResult("${executable.name} ended with exit code $exit, see $log")
        }
        handlers.forEach { it.cleanupInstallStep(stage, item, step, tempDir, logsDir) }
      }
    } finally {
      // The shared temporary folder goes whether the steps succeed or fail.
      tempDir.deleteRecursively()
    }
  }
}
