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
