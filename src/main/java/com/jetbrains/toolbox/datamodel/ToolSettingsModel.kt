package com.jetbrains.toolbox.datamodel

/**
 * The per-tool settings the UI edits; a section is null when it does not apply to the tool.
 */
data class ToolSettingsModel(
    val intellij: IntelliJ? = null,
    val customName: String? = null,
    val shellScriptName: String? = null
) {
    // dataLocation is where the IDE keeps its config and system data when the user moved it.
    data class IntelliJ(val dataLocation: String? = null)
}
