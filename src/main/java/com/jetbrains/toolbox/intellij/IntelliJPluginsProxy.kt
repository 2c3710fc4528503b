package com.jetbrains.toolbox.intellij

/** The plugins of the installed IntelliJ-based tools. */
interface IntelliJPluginsProxy
