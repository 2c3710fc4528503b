package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.WhatsNew

/** The state of the app's own update: what is on offer and whether it is being applied. */
data class UpdateInfo(
  val filter: LocalApplicationsFilter,
  val updateAvailable: Boolean = false,
  val updateRunning: Boolean = false,
  val version: String = "",
  val nameAndVersion: String = "",
  val whatsNew: WhatsNew? = null,
)
