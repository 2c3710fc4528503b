/*
 * Gives the current UTC time that ClientProvider.now() reads.
 */
package com.jetbrains.toolbox.accounts

import java.time.LocalDateTime
import java.time.ZoneOffset

class TimeProvider {
  /** UTC. */
  fun dateTimeNow(): LocalDateTime = LocalDateTime.now(ZoneOffset.UTC)
}
