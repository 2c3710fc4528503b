package com.jetbrains.toolbox

/** Builds the model anew from the installed builds and the current feed, less the tools [filters] reject. */
class ModelUpdater(
  private val localApplications: LocalApplications,
  private val remoteApplications: RemoteApplicationsAccess,
  channelSettingsManager: ChannelSettingsManager,
  private val applicationDataHolder: ApplicationManagerModelHolderImpl,
  private val builder: ApplicationManagerModelBuilder,
  private val filters: ApplicationFilter,
) {
  fun update() {
    // Replaces the whole model in one assignment, so observers never see a half-built one.
    applicationDataHolder.model.value = builder.build(remoteApplications.remoteFeed.value.items, filters)
  }
}
