package com.jetbrains.toolbox

/**
 * Combines filters with AND: an application passes only if every filter accepts it; with no
 * filters, all pass.
 */
class ApplicationFilters(private vararg val filters: ApplicationFilter) : ApplicationFilter() {

  override fun accept(applicationType: String): Boolean {
    return filters.all { it.accept(applicationType) }
  }

}

abstract class ApplicationFilter {
  abstract fun accept(applicationType: String): Boolean
}

/** Leaves out the app's own update, which the feed lists beside the tools. */
class UpdateManagerApplicationsFilter : ApplicationFilter() {
  override fun accept(applicationType: String) = applicationType != SELF_UPDATE_ID

  companion object {
    const val SELF_UPDATE_ID = "self-update"
  }
}

/** Leaves out Visual Studio, which the feed lists only so its projects are found. */
class VisualStudioApplicationsFilter : ApplicationFilter() {
  override fun accept(applicationType: String) = !applicationType.startsWith("VisualStudio")
}
