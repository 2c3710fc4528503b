package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/** The enterprise configuration this machine follows, once the user has accepted it. */
interface EnterpriseConfigManager : CoroutineScope {
  val solidConfig: StateFlow<TbeMachineConfig?>
  val configPath: File?
  /** The configuration put on this machine for the user to accept, if any. */
  fun machineConfig(): TbeMachineConfig?
  /** The configuration the server at [serverUrl] hands out. */
  suspend fun fetchMachineConfig(serverUrl: String): TbeMachineConfig
  fun accept(config: TbeMachineConfig)
}
