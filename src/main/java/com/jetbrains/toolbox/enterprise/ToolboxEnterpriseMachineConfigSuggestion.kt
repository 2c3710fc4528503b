package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig

/** An enterprise configuration found on this machine that the user has not accepted yet. */
data class ToolboxEnterpriseMachineConfigSuggestion(val config: TbeMachineConfig)
