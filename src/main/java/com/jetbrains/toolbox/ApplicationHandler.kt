package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.AdditionalInstallStep
import java.io.File

/**
 * A base class for Toolbox Feed Application handlers.
 * Called in response to events on specific Application installations
 * */
abstract class ApplicationHandler {
  /**
   * The Application name (package name or any other unique name) that will be used to register this handler.
   * */
  abstract val name: String

  /**
   * Called after an item representing a new installation has been added to the local installation list.
   * Can be used to inspect local files after installation, and alter the installation.
   *
   * @param item details about the new build installation (version, location, etc)
   * @param progress used to report on the status of this operation
   * @see ActionProgress
   * */
  open suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {}

  /**
   * Called after an item representing an existing installation has been modified. Similar to [onApplicationInstalled].
   * It means the old state of the item has been replaced with a different local state, most likely because of an update.
   * Can be used to inspect local files after installation, and alter the installation.
   *
   * @param item details about the new build installation (version, location, etc)
   * @param previous the local item that has been replaced
   * @param progress used to report on the status of this operation
   * @see ActionProgress
   * */
  open suspend fun onApplicationChanged(item: LocalFeedItem, previous: LocalFeedItem, progress: ActionProgress) {}

  /**
   * Called after an item representing an existing installation has been removed.
   *
   * @param item details about the removed build installation (version, location, etc)
   * */
  open suspend fun onApplicationRemoved(item: LocalFeedItem) {}

  /**
   * Called before an item representing an existing Toolbox installation is uninstalled.
   *
   * @param item details about the build installation (version, location, etc)
   * */
  open suspend fun onApplicationBeforeUninstall(item: LocalFeedItem) {}

  /**
   * Called after an item representing an existing Toolbox installation has been uninstalled.
   *
   * @param item details about the uninstalled build installation (version, location, etc)
   * */
  open suspend fun onApplicationUninstalled(item: LocalFeedItem) {}

  /**
   * Called when the Toolbox App is asked to perform a refresh.
   *
   * @param item details about the build installation (version, location, etc)
   * @param progress used to report on the status of this operation
   * @see ActionProgress
   * */
  open suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress? = null) {}

  /**
   * Default does nothing, so the base image is left as it is before a patch is applied.
   */
  open fun cleanupBaseImageBeforePatch(baseImageFeedItem: LiteLocalFeedItem) {}
  /**
   * Lets a handler rewrite an install step for the given stage; the returned step is the one used,
   * so an override must return a step, falling back to the one passed in when it changes nothing.
   */
  open fun processInstallStep(
    stage: InstallStage,
    item: LocalFeedItem,
    step: AdditionalInstallStep,
    tempDir: File,
    logsDir: File
  ): AdditionalInstallStep {
    // Returning the input unchanged keeps the step exactly as the feed described it.
    return step
  }

  /**
   * Same contract as processInstallStep, applied to each command of a step: whatever is returned
   * replaces the command, and the default returns it untouched.
   */
  open fun processInstallStepCommand(
    stage: InstallStage,
    item: LocalFeedItem,
    step: AdditionalInstallStep,
    command: AdditionalInstallStep.Command,
    tempDir: File,
    logsDir: File
  ): AdditionalInstallStep.Command {
    return command
  }

  /**
   * Counterpart of processInstallStepCommand, meant for removing anything it created in tempDir or
   * logsDir; the default has nothing to undo.
   */
  open fun cleanupInstallStepCommand(
    stage: InstallStage,
    item: LocalFeedItem,
    step: AdditionalInstallStep,
    command: AdditionalInstallStep.Command,
    tempDir: File,
    logsDir: File
  ) {
  }

  /**
   * Counterpart of processInstallStep at step level; the default does nothing, so only handlers
   * that left state behind need to override it.
   */
  open fun cleanupInstallStep(
    stage: InstallStage,
    item: LocalFeedItem,
    step: AdditionalInstallStep,
    tempDir: File,
    logsDir: File
  ) {
  }
}

/** When a feed item's additional install steps run. */
enum class InstallStage { POST_INSTALL, BEFORE_UNINSTALL }

/** The installed build a patch is applied to. */
data class LiteLocalFeedItem(val applicationType: String, val build: String, val installDir: String)
