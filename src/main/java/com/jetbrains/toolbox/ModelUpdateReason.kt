package com.jetbrains.toolbox

/** Why the tools list is built anew. */
enum class ModelUpdateReason { WINDOW_SHOWN, SETTINGS_CHANGED, USER_REQUEST, CONFIG_CHANGED, PERIODIC }
