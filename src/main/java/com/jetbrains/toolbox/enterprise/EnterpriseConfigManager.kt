package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/** The enterprise configuration this machine follows, once the user has accepted it. */
interface EnterpriseConfigManager : CoroutineScope {
  /**
   * Null until a config is accepted.
   */
  val solidConfig: StateFlow<TbeMachineConfig?>
  /**
   * Where the accepted config is stored, or null while none is in force.
   */
  val configPath: Path?
  fun accept(config: TbeMachineConfig)
  /**
   * Trusts [config]'s trust store for signing in to its server before [accept]; null, the one of the config in
   * force.
   */
  fun trustForLogin(config: TbeMachineConfig?) {}
}
