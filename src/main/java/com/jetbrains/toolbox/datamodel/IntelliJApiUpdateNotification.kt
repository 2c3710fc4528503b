package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/** Told to a running IDE; it sends a space at least every [heartbeatMillis] while the user decides. */
@Serializable
data class IntelliJApiUpdateNotification(
  val build: String,
  val version: String,
  val heartbeatMillis: Long = 5000,
)

/** The IDE's answer: `accepted` or another status, and the pid of the IDE process. */
@Serializable
data class IntelliJApiUpdateNotificationResponse(
  val status: String,
  val pid: Long,
)
