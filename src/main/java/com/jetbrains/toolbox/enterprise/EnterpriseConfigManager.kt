package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/** The enterprise configuration this machine follows, once the user has accepted it. */
interface EnterpriseConfigManager : CoroutineScope {
  val solidConfig: StateFlow<TbeMachineConfig?>
  val configPath: Path?
  fun accept(config: TbeMachineConfig)
}
