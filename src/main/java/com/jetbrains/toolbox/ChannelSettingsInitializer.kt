/*
 * Overwrites a channel's filter and its install-automatically flag with values fixed at
 * construction. The filter is first converted from a LocalApplicationsFilter.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings

class ChannelSettingsInitializer(private val filter: LocalApplicationsFilter, private val installAutomatically: Boolean) {
  operator fun invoke(settings: ChannelSettings) {
    settings.filter = filter.toFilterInSettings()
    settings.installAutomatically = installAutomatically
  }
}
