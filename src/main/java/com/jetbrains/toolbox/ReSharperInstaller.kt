package com.jetbrains.toolbox

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * ReSharper goes into Visual Studio through its own installer (the package command), run silently
 * for the product code the feed names, and again with /Uninstall before it is removed. Windows only.
 */
class ReSharperInstaller(
  channelSettingsManager: ChannelSettingsManager,
  private val localApplications: LocalApplications,
  private val progressManager: ProgressManager,
) : ApplicationHandler() {
  override val name = "ReSharperInstaller"

  override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) =
    run(item, "Installing", emptyList())
  override suspend fun onApplicationChanged(item: LocalFeedItem, previous: LocalFeedItem, progress: ActionProgress) =
    run(item, "Updating", emptyList())

  override suspend fun onApplicationBeforeUninstall(item: LocalFeedItem) {
    // Other installs of the same type still need the product in Visual Studio, so the uninstaller
    // runs only when this is the last one.
    if (localApplications.localItems.value.none { it != item && it.applicationType == item.applicationType })
      run(item, "Uninstalling", listOf("/Uninstall"))
  }

  private suspend fun run(item: LocalFeedItem, action: String, extra: List<String>) {
    val productCode = item.feedItem.resharper?.productCode ?: return
    if (!OS.isWindows) return
    val installer = getPathUnderRootDirectory(File(item.installDir), item.feedItem.`package`.command)
    val log = logsDirectory / "resharper-$productCode.log"
    progressManager.createProgress(
      "$action ${item.feedItem.presentableFullName}",
      ActionProgress.ProgressType.NORMAL
    ).use {
      // runInterruptible lets cancelling the coroutine interrupt the blocking waitFor.
      val exit = runInterruptible(Dispatchers.IO) {
        ProcessBuilder(
          listOf(installer.path, "/SpecificProductNames=$productCode", "/Silent=True", "/LogFile=$log") + extra
        )
          .directory(installer.parentFile).start().waitFor()
      }
      // The error is raised inside use, so the progress is still finished as it propagates.
      if (exit != 0) errorResult("${installer.name} ended with exit code $exit, see $log")
    }
  }
}
