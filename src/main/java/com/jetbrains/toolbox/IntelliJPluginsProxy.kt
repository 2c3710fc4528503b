package com.jetbrains.toolbox

/** The plugins of the installed IntelliJ-based tools. */
interface IntelliJPluginsProxy
