package com.jetbrains.toolbox

/** Whether the tools list is being checked for updates right now. */
enum class CheckingForUpdatesStatus { IDLE, CHECKING }
